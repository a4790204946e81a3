/*
 * Stand-in for the handheld's scanner SDK (a device, not to be had here): only what
 * lib.common.Scanner uses. pullTrigger plays the device's trigger: the code it is given is
 * handed to every registered listener, as a read barcode is on the handheld.
 */
package com.keyence.autoid.sdk.scan;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanManager {
    public interface DataListener {
        void onDataReceived(DecodeResult decodeResult);
    }

    private static final List<DataListener> listeners = new CopyOnWriteArrayList<>();

    public static ScanManager createScanManager(Context context) {
        return new ScanManager();
    }

    public void addDataListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public static void pullTrigger(String data, String codeType) {
        for (DataListener listener : listeners) {
            listener.onDataReceived(new DecodeResult(DecodeResult.Result.SUCCESS, data, codeType));
        }
    }
}
