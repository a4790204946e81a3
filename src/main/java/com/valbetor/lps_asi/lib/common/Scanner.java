package com.valbetor.lps_asi.lib.common;

import android.app.Activity;
import android.view.View;

import com.keyence.autoid.sdk.scan.DecodeResult;
import com.keyence.autoid.sdk.scan.ScanManager;

/**
 * Base of the label screens: while the screen is in front, each scan from the scanner is handed
 * to processData on the UI thread.
 */
public abstract class Scanner extends Activity implements ScanManager.DataListener {
    protected View default_view;
    private ScanManager scanManager;

    public abstract void processData(String data, DecodeResult.Result result, String codeType);

    @Override
    protected void onResume() {
        super.onResume();
        // A new manager on every resume, paired with the removal in onPause, so a paused screen
        // gets no scans.
        scanManager = ScanManager.createScanManager(this);
        scanManager.addDataListener(this);
    }

    @Override
    protected void onPause() {
        scanManager.removeDataListener(this);
        super.onPause();
    }

    @Override
    public void onDataReceived(final DecodeResult decodeResult) {
        // processData always runs on the UI thread, so it may touch views whatever thread delivers
        // the scan.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processData(decodeResult.getData(), decodeResult.getResult(), decodeResult.getCodeType());
            }
        });
    }
}
