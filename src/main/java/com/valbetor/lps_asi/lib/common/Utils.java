/*
 * Static helpers: one hides the soft keyboard for the window that holds a view, and the other
 * writes a map as key,value lines.
 */
package com.valbetor.lps_asi.lib.common;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Map;

public class Utils {
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * One "key,value" line an entry, as Settings reads its csv files.
     */
    public static String mapToCsv(Map<String, String> map) {
        StringBuilder csv = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys and values are written unchanged, so {a=1} gives "a,1" followed by the platform
            // line separator, which is "\n" on Android.
            csv.append(entry.getKey()).append(",").append(entry.getValue()).append(System.getProperty("line.separator"));
        }
        return csv.toString();
    }
}
