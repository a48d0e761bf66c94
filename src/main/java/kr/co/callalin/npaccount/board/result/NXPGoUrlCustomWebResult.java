/*
 * Empty marker result, handed back for each goUrl on the custom web view.
 */
package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

public class NXPGoUrlCustomWebResult extends NXToyResult {
    public NXPGoUrlCustomWebResult() {
    }
}
