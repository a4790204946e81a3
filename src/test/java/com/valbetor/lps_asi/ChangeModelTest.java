/*
 * Tests the change-model label screen end to end through AppDriver. A leader and a lot are
 * scanned, a model is picked from the spinner, and Print stores a label through the web API and
 * sends a line to the print server; the assertions check what both recorded. Further tests cover a
 * print server that is down, closing the screen in the middle of a job, a second lot replacing the
 * first lot's model list, and input the screen refuses.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.Model_Name;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChangeModelTest extends AppDriver {

    /**
     * Collects each spinner entry's ICS code, in order, so the offered models can be compared as a
     * list.
     */
    private List<String> models() {
        Spinner spinner = screen.findViewById(R.id.spinner_model);
        List<String> models = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            models.add(((Model_Name) spinner.getItemAtPosition(i)).getICS_Code());
        }
        return models;
    }

    /** The handhelds run in Thai, whose AM/PM markers are not "AM" and "PM". */
    @Test
    @Config(qualifiers = "th")
    public void printsLabelsForChosenModel() throws Exception {
        openLot(R.id.btn_change_model);
        assertEquals(Arrays.asList("ICS0000002"), models());

        ((Spinner) screen.findViewById(R.id.spinner_model)).setSelection(0);
        type(R.id.edt_label_qty, "1");
        press(R.id.btn_print);

        JSONObject label = lastLabel();
        String lot = label.getString("taping_lot_no");
        // The label type is the enum name that Menu_Activity's Open_Label stores.
        assertEquals("ChangeModel_Label", label.getString("label_type"));
        assertEquals("ICS0000002", label.getString("ics_code"));
        JSONObject request = standIns.webApi.requests.get(standIns.webApi.requests.size() - 1);
        // The last web API request carries the scanned lot as its first rank card.
        assertEquals("TP01412010000001", request.getJSONArray("rank_card_datas").getJSONObject(0).getString("lot_no"));
        // The printed line is pipe-separated and ends with an empty field; the lot number is taken
        // from the stored label instead of being fixed in the test.
        assertEquals(Arrays.asList("ICS0000002|LED3528-W02|4000|" + lot + "|CUST-02|"), standIns.printServer.printed);
        assertEquals("Print : OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printErrorStopsTheJobsAndPrintSendsThemOnceMore() throws Exception {
        printWithServerDown(R.id.btn_change_model);
        assertEquals("Can't connect to print server", dialog());
        // Waiting 4.5 seconds shows that nothing is resent on its own after the failure.
        idleFor(4500);
        assertTrue(standIns.printServer.printed.isEmpty());
        assertEquals("TP01412010000001", text(R.id.txt_lot_no));

        // The label count is taken before reprinting so a later check can show Print resends the
        // stored labels without storing new ones.
        int labels = standIns.webApi.labels.size();
        // Two labels were requested; the assertion below expects exactly two lines, so the second
        // press adds no duplicate job.
        pressPrintTwice();
        String lot = lastLabel().getString("taping_lot_no");
        assertEquals(Collections.nCopies(2, "ICS0000002|LED3528-W02|4000|" + lot + "|CUST-02|"), standIns.printServer.printed);
        assertEquals(labels, standIns.webApi.labels.size());
        assertEquals("Print : OK", dialog());
    }

    @Test
    public void closingTheScreenStopsPrinting() throws Exception {
        openLot(R.id.btn_change_model);
        type(R.id.edt_label_qty, "2");
        // performClick without settle lets the back press happen while printing is still under
        // way.
        screen.findViewById(R.id.btn_print).performClick();
        waitFor(() -> standIns.printServer.printed.size() == 1);
        screen.findViewById(R.id.imb_back).performClick();
        close();
        idleFor(4500);
        // Only the label printed before the screen closed reached the server.
        assertEquals(1, standIns.printServer.printed.size());
    }

    @Test
    public void secondLotOffersOnlyItsOwnModels() throws Exception {
        open(R.id.btn_change_model);
        scan("TP01412010000001");
        // The second lot's scan replaces the model list, leaving only ICS0000001.
        scan("TP01412010000003");

        assertEquals(Arrays.asList("ICS0000001"), models());
    }

    @Test
    public void refusesLotsWithoutModelAndMissingInput() throws Exception {
        open(R.id.btn_change_model);
        // P2 before any leader scan is refused.
        key(KeyMapping.P2);
        assertEquals("กรุณาสแกนรหัสพนักงาน!", dialog());
        scan("100001");
        press(R.id.btn_print);
        assertEquals("กรุณาสแกน Taping label!", dialog());

        // A lot with no model it can change to is rejected; the lot field is cleared and the
        // spinner is left empty.
        scan("TP02412010000002");
        assertEquals("ไม่มีรุ่นที่สามารถเปลี่ยนได้!", dialog());
        assertEquals("", text(R.id.txt_lot_no));
        assertTrue(models().isEmpty());

        // An unknown lot gets its own dialog, and nothing was printed at any point in this test.
        scan("TP99999999999999");
        assertEquals("ไม่พบ Label!", dialog());
        assertTrue(standIns.printServer.printed.isEmpty());
    }
}
