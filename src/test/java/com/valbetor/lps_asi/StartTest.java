/*
 * Checks what opening the expired-label screen from the launcher sets up: users loaded with their
 * roles, and Expired_Label as the label type. It also checks that, on that screen, a scanned
 * LEADER code fills the user field, while an OPERATOR code leaves the field empty and raises a
 * dialog.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.valbetor.lps_asi.lib.Settings;

import org.junit.Test;

public class StartTest extends AppDriver {

    @Test
    public void launcherLoadsUsersAndOpensExpiredScreenWithItsLabelType() throws Exception {
        ExpiredLabel_Activity expired = open(R.id.btn_expired);

        assertEquals("LEADER", Settings.getMap_user().get("100001").getRole());
        assertEquals("OPERATOR", Settings.getMap_user().get("100002").getRole());
        assertEquals("Expired_Label", Settings.getLabelType());
        assertEquals(ExpiredLabel_Activity.class, expired.getClass());
    }

    @Test
    public void scanReachesScreenAndOnlyLeaderIsTaken() throws Exception {
        open(R.id.btn_expired);

        scan("100001");
        assertEquals("100001", text(R.id.txt_user));
        assertNull(dialog());

        scan("100002");
        assertEquals("", text(R.id.txt_user));
        assertEquals("รหัสพนักงานนี้ไม่ใช่ leader!", dialog());
    }
}
