package com.valbetor.lps_asi.lib;

import android.view.KeyEvent;

/**
 * The handheld's programmable keys P1 to P4, on consecutive key codes.
 */
public enum KeyMapping {
    P1(KeyEvent.KEYCODE_F1), P2(KeyEvent.KEYCODE_F2), P3(KeyEvent.KEYCODE_F3), P4(KeyEvent.KEYCODE_F4);

    private final int id;

    KeyMapping(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for any key code other than F1 to F4, so callers must check the result before
     * using it.
     */
    public static KeyMapping fromId(int id) {
        for (KeyMapping key : values()) {
            if (key.id == id) {
                return key;
            }
        }
        return null;
    }
}
