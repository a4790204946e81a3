/*
 * Callback pair for an action: success gets a result string and may throw.
 */
package com.valbetor.lps_asi.lib;

public interface ActionListenerCallback {

    public void onActionSuccess(String result) throws Exception;

    public void onActionFailure(Throwable throwable);

}
