/*
 * Tests the defective label screen through AppDriver. The operator scans a leader, fills in
 * machine, ICS code, reel quantity and remark, scans a defect code, and presses Print, which
 * stores the label and asks for a photo; answering the camera uploads the photo to the images
 * folder and prints. Other tests cover a dead print server followed by a resend, an existing lot
 * that fills and locks fields, the order of field checks, machine and item checks, and a cancelled
 * photo or a failed upload.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class DefectiveLabelTest extends AppDriver {

    /**
     * Leaves a valid form that asks for one label; the remark assertion later expects
     * "scratch+NG01", which shows the NG01 scan is appended to the typed remark.
     */
    private void fillForm() throws Exception {
        open(R.id.btn_defective);
        scan("100002");
        type(R.id.edt_machine, "01");
        type(R.id.edt_ics_code, "ICS0000001");
        type(R.id.edt_reel_qty, "4000");
        type(R.id.edt_remark, "scratch");
        scan("NG01");
        type(R.id.edt_label_qty, "1");
    }

    /**
     * True when any recorded web API request was a search on item_master.php; used to prove that
     * an existing lot skips the item lookup.
     */
    private boolean itemSearched() throws Exception {
        for (JSONObject request : standIns.webApi.requests) {
            if (request.getString("endpoint").equals("item_master.php") && request.getString("cmd").equals("search")) {
                return true;
            }
        }
        return false;
    }

    /** The handhelds run in Thai, whose AM/PM markers are not "AM" and "PM". */
    @Test
    @Config(qualifiers = "th")
    public void uploadsPhotoAndPrintsLabels() throws Exception {
        fillForm();
        // A valid ICS code fills in the item name and a rank spinner with two entries.
        assertEquals("LED3528-W01", text(R.id.txt_name));
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner_rank)).getCount());

        // Print stores the label before the camera is answered, so the lot number can be read from
        // that row.
        press(R.id.btn_print);
        JSONObject label = lastLabel();
        String lot = label.getString("taping_lot_no");
        assertEquals("Defective_Label", label.getString("label_type"));
        assertEquals("scratch+NG01", label.getString("remark"));
        camera(Activity.RESULT_OK);

        // Exactly one photo is expected, and its name starts with the lot number and an
        // underscore.
        File[] photos = images.listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith(lot + "_"));
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, showing that the uploaded file is the photo
        // itself.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals(Arrays.asList("ICS0000001|LED3528-W01|4000|" + lot + "|CUST-01|"), standIns.printServer.printed);
        assertEquals("Print : OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printErrorStopsTheJobsAndPrintSendsThemOnceMore() throws Exception {
        fillForm();
        type(R.id.edt_label_qty, "2");
        // put returns the previous port, which is restored further down.
        String port = Settings.getMgmtList().put("printer_server_port", deadPort());
        int labels = standIns.webApi.labels.size();
        press(R.id.btn_print);
        // Returns as soon as the screen has the photo, while the upload is still pending.
        answerCamera(Activity.RESULT_OK);
        // This second Print click arrives while the upload is pending; the count check below shows
        // it stores no second label.
        screen.findViewById(R.id.btn_print).performClick();
        settle();
        assertEquals("Can't connect to print server", dialog());
        assertEquals(labels + 1, standIns.webApi.labels.size());
        Settings.getMgmtList().put("printer_server_port", port);
        // With the port restored, 4.5 seconds pass and nothing is printed, so the failed jobs are
        // not retried on their own.
        idleFor(4500);
        assertTrue(standIns.printServer.printed.isEmpty());

        pressPrintTwice();
        String lot = lastLabel().getString("taping_lot_no");
        assertEquals(Collections.nCopies(2, "ICS0000001|LED3528-W01|4000|" + lot + "|CUST-01|"), standIns.printServer.printed);
        // Still only one stored label, so the resend reuses it.
        assertEquals(labels + 1, standIns.webApi.labels.size());
        assertEquals("Print : OK", dialog());
    }

    @Test
    public void oldLotFillsAndLocksFieldsAndSkipsItemLookup() throws Exception {
        open(R.id.btn_defective);
        scan("100001");
        // This lot already exists: its ICS code, machine and item name are filled in, and the ICS
        // field is locked.
        scan("TP02412010000002");
        assertEquals("ICS0000004", text(R.id.edt_ics_code));
        assertEquals("02", text(R.id.edt_machine));
        assertEquals("LED5050-R01", text(R.id.txt_name));
        assertFalse(screen.findViewById(R.id.edt_ics_code).isEnabled());

        type(R.id.edt_remark, "dent");
        type(R.id.edt_label_qty, "1");
        press(R.id.btn_print);
        camera(Activity.RESULT_OK);

        assertFalse(itemSearched());
        String lot = lastLabel().getString("taping_lot_no");
        // 2000 was never typed and the customer field is empty, so both come from the existing
        // lot.
        assertEquals(Arrays.asList("ICS0000004|LED5050-R01|2000|" + lot + "||"), standIns.printServer.printed);
        // After printing, both the ICS field and the rank spinner are enabled again.
        assertTrue(screen.findViewById(R.id.edt_ics_code).isEnabled() && screen.findViewById(R.id.spinner_rank).isEnabled());
    }

    @Test
    public void refusesEmptyFields() throws Exception {
        open(R.id.btn_defective);
        int labels = standIns.webApi.labels.size();
        // Each Print or P2 press shows only the first failing check; with every field empty, the
        // quantity check fails first.
        press(R.id.btn_print);
        assertEquals("กรุณาใส่จำนวนให้ถูกต้อง", dialog());
        // The reel quantity is filled before P2, so the next failure reported is the missing
        // leader.
        type(R.id.edt_reel_qty, "4000");
        key(KeyMapping.P2);
        assertEquals("กรุณาสแกนรหัสพนักงาน", dialog());
        scan("100002");
        press(R.id.btn_print);
        assertEquals("กรุณากรอกหมายเลขเครื่องจักร.!", dialog());
        type(R.id.edt_machine, "01");
        press(R.id.btn_print);
        assertEquals("กรุณากรอก ICS Code!", dialog());
        // A five-character ICS code is still refused even though a remark is present.
        type(R.id.edt_ics_code, "ICS00");
        type(R.id.edt_remark, "dent");
        press(R.id.btn_print);
        assertEquals("กรุณากรอก ICS Code!", dialog());
        // The remark is emptied so that, once the ICS code is valid, the remark check is the one
        // left to fail.
        type(R.id.edt_remark, "");
        type(R.id.edt_ics_code, "ICS0000001");
        type(R.id.edt_reel_qty, "4000");
        press(R.id.btn_print);
        assertEquals("กรุณากรอก Remark!", dialog());
        // No label was stored and nothing was printed through all the refusals.
        assertEquals(labels, standIns.webApi.labels.size());
        assertTrue(standIns.printServer.printed.isEmpty());
    }

    @Test
    public void refusesUnknownOrMismatchedMachineAndItem() throws Exception {
        open(R.id.btn_defective);
        // An ICS code entered before a machine is refused and cleared.
        type(R.id.edt_ics_code, "ICS0000001");
        assertEquals("กรุณาใส่หมายเลขเครื่องจักร", dialog());
        assertEquals("", text(R.id.edt_ics_code));

        // An unknown machine number is refused and cleared.
        type(R.id.edt_machine, "99");
        assertEquals("ไม่พบเครื่องจักร!", dialog());
        assertEquals("", text(R.id.edt_machine));

        type(R.id.edt_machine, "01");
        type(R.id.edt_ics_code, "ICS9999999");
        assertEquals("ไม่พบ ICS Code!", dialog());

        type(R.id.edt_machine, "01");
        // ICS0000004, the item of the existing lot, is rejected for machine 01, and the item name
        // is cleared.
        type(R.id.edt_ics_code, "ICS0000004");
        assertEquals("Type ไม่ตรงกัน!", dialog());
        assertEquals("", text(R.id.txt_name));
    }

    @Test
    public void photoCancelledOrUploadRefusedPrintsNothing() throws Exception {
        fillForm();
        press(R.id.btn_print);
        // A cancelled camera leaves no photo in the images folder.
        camera(Activity.RESULT_CANCELED);
        assertEquals(0, images.listFiles().length);

        // Replacing the images folder with a plain file makes the next upload fail.
        images.delete();
        images.createNewFile();
        press(R.id.btn_print);
        camera(Activity.RESULT_OK);
        // The failed upload shows the report dialog, and no label reaches the printer.
        assertEquals("Please report the problems to Northwind Systems.", dialog());
        assertTrue(standIns.printServer.printed.isEmpty());
    }
}
