/*
 * Empty marker result; listeners learn what happened from its class alone.
 */
package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

public class NXCloseCustomWebResult extends NXToyResult {
    public NXCloseCustomWebResult() {
    }
}
