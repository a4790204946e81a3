/*
 * Drives the expired-label screen the way an operator would: it scans codes, types a label
 * quantity and presses print, then checks the shown texts, dialogs and toasts, the payload lines
 * that standIns.printServer recorded and the labels held by standIns.webApi. The three cases cover
 * a good print, each refused input, and a print that fails while the print server is down and is
 * then retried.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbetor.lps_asi.lib.KeyMapping;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class ExpiredLabelTest extends AppDriver {

    /** The handhelds run in Thai, whose AM/PM markers are not "AM" and "PM". */
    @Test
    @Config(qualifiers = "th")
    public void printsLabelsUnderNewLot() throws Exception {
        openLot(R.id.btn_expired);
        assertEquals("LED3528-W01", text(R.id.txt_name));
        assertEquals("A1", text(R.id.txt_rank));
        assertEquals("01", text(R.id.txt_machine));

        type(R.id.edt_label_qty, "2");
        press(R.id.btn_print);

        JSONObject label = lastLabel();
        String lot = label.getString("taping_lot_no");
        // The new lot number is not fixed, so only its length of 16 is checked, and the value read
        // here is reused in the expected print lines.
        assertEquals(16, lot.length());
        assertEquals("Expired_Label", label.getString("label_type"));
        // A quantity of 2 gives two identical lines, each of six '|'-separated fields, the last
        // one empty because every line ends with '|'.
        assertEquals(Arrays.asList("ICS0000001|LED3528-W01|4000|" + lot + "|CUST-01|", "ICS0000001|LED3528-W01|4000|" + lot + "|CUST-01|"),
                standIns.printServer.printed);
        assertEquals("Print : OK", ShadowToast.getTextOfLatestToast());
        // After a successful print the lot field is expected to be cleared.
        assertEquals("", text(R.id.txt_lot_no));
    }

    @Test
    public void refusesUnknownCodesAndMissingInput() throws Exception {
        open(R.id.btn_expired);
        press(R.id.btn_print);
        assertEquals("กรุณาสแกนรหัสพนักงาน!", dialog());

        scan("999999");
        assertEquals("ไม่พบรหัสพนักงาน!", dialog());
        scan("100001");
        press(R.id.btn_print);
        assertEquals("กรุณาสแกน Taping label!", dialog());

        scan("12345678");
        assertEquals("QR Code ไม่ถูกต้อง!", dialog());
        // A known lot is scanned just before an unknown one, and the lot field is still expected
        // to be empty after the unknown one.
        scan("TP01412010000001");
        scan("TP99999999999999");
        assertEquals("ไม่พบ Taping Label นี้!", dialog());
        assertEquals("", text(R.id.txt_lot_no));
        // None of the refused inputs may send anything to print.
        assertTrue(standIns.printServer.printed.isEmpty());
    }

    @Test
    public void printServerDownKeepsTheLotForRetry() throws Exception {
        printWithServerDown(R.id.btn_expired);
        assertEquals("Can't connect to print server", dialog());
        String lot = lastLabel().getString("taping_lot_no");

        // The failed print must keep its lot: after another lot is scanned, the first one is still
        // shown.
        key(KeyMapping.P3);
        scan("TP01412010000003");
        assertEquals("TP01412010000001", text(R.id.txt_lot_no));
        // Waiting 4.5 seconds must not print anything on its own.
        idleFor(4500);
        assertTrue(standIns.printServer.printed.isEmpty());

        // The retry prints two copies with the lot of the failed attempt, and the web API's label
        // count is checked to be unchanged, so the retry creates no new label.
        int labels = standIns.webApi.labels.size();
        pressPrintTwice();
        assertEquals(Collections.nCopies(2, "ICS0000001|LED3528-W01|4000|" + lot + "|CUST-01|"), standIns.printServer.printed);
        assertEquals(labels, standIns.webApi.labels.size());
        assertEquals("Print : OK", dialog());
    }
}
