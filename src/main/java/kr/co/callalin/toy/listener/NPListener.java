/*
 * Single-method callback; SdkJobsTest tells results apart only by their runtime class.
 */
package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NPListener {
    void onResult(NXToyResult result);
}
