/*
 * Tests pieces shared by the screens. These are the MyAlert dialog and its switch to the
 * balance-label screen, the KeyMapping keys on each of the three label screens, and TcpClient
 * against a local socket. It also covers the spinner and RecyclerView adapters and
 * ConvertStringToCalendar. Screens are started under Robolectric, and views are read back by id,
 * by position in a list, or through ShadowDialog for the latest dialog.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbetor.lps_asi.Adapter.Material_Adapter;
import com.valbetor.lps_asi.Adapter.RankCard_Adapter;
import com.valbetor.lps_asi.ListData.Material_Lists;
import com.valbetor.lps_asi.ListData.RankCard_Lists;
import com.valbetor.lps_asi.lib.ConvertStringToCalendar;
import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.Model_Name;
import com.valbetor.lps_asi.lib.MyAlert;
import com.valbetor.lps_asi.lib.SpinAdapter;
import com.valbetor.lps_asi.lib.SpinAdapterModel;
import com.valbetor.lps_asi.lib.SpinObject;
import com.valbetor.lps_asi.lib.TcpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SharedPartsTest extends AppDriver {

    @Test
    public void myAlertShowsMessageAndMayOpenBalanceLabel() {
        Activity expired = start(ExpiredLabel_Activity.class, null);
        MyAlert alert = new MyAlert(expired);
        alert.setMessage("first");
        alert.show();
        assertEquals("first", dialog());
        // OK on a plain alert only dismisses it; the screen under it keeps running.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(expired.isFinishing());

        alert = new MyAlert(expired);
        // With next_activity(true), OK starts BalanceLabel_Activity and finishes the screen that
        // showed the alert.
        alert.next_activity(true);
        alert.show();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(BalanceLabel_Activity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expired.isFinishing());

        Activity balance = start(BalanceLabel_Activity.class, null);
        // The back image button finishes the balance-label screen.
        balance.findViewById(R.id.imb_back).performClick();
        assertTrue(balance.isFinishing());
    }

    @Test
    public void keysGoBackAndClearOnEveryLabelScreen() {
        // The same key sequence is checked on each label screen; the class name in the last assert
        // tells which screen failed.
        for (Class<? extends Activity> label : Arrays.asList(ExpiredLabel_Activity.class, ChangeModel_Activity.class, DefectiveLabel_Activity.class)) {
            start(label, null);
            type(R.id.edt_label_qty, "5");
            key(KeyMapping.P4);
            assertEquals("5", text(R.id.edt_label_qty));
            key(KeyMapping.P3);
            assertEquals("3", text(R.id.edt_label_qty));
            // The screen must still be open here, so the finishing checked next is caused by the
            // last key alone.
            assertFalse(screen.isFinishing());
            key(KeyMapping.P1);
            assertTrue(label.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void tcpClientHandsOnEveryReplyLineOrError() throws Exception {
        // sent is written only by the peer thread and read after join, which makes the write
        // visible. replies is synchronized because in the third case the client's own thread adds
        // to it.
        List<String> sent = new ArrayList<>();
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes a free port. The peer reads one line, answers with two lines and closes the
        // socket.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    sent.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    socket.getOutputStream().write("first\nsecond\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            peer.start();
            // run() is called directly, so the client works on this thread and has finished before
            // the asserts. Each reply line reaches the callback separately: "first\nsecond\n"
            // gives two calls.
            new TcpClient("127.0.0.1", server.getLocalPort(), application(), "hello", replies::add).run();
            peer.join();
        }
        assertEquals(Arrays.asList("hello"), sent);
        assertEquals(Arrays.asList("first", "second"), replies);

        replies.clear();
        // Connecting to a port where nothing listens gives exactly one ERROR reply instead of an
        // exception.
        new TcpClient("127.0.0.1", Integer.parseInt(deadPort()), application(), "hello", replies::add).run();
        assertEquals(Arrays.asList("ERROR"), replies);

        replies.clear();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket server = new ServerSocket(0)) {
            TcpClient client = new TcpClient("127.0.0.1", server.getLocalPort(), application(), "hello", replies::add);
            // This time the client runs on its own thread. Any exception escaping that thread is
            // recorded in crashes.
            client.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            client.start();
            try (Socket peer = server.accept()) {
                new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                // The pause gives the client time to wait for a reply before stopClient is called.
                Thread.sleep(200);
                client.stopClient();
                // The join is bounded by 5 seconds, so a client that fails to stop cannot hang the
                // test.
                client.join(5000);
            }
        }
        // Stopping while waiting must neither crash the client thread nor deliver any reply.
        assertEquals(Collections.emptyList(), crashes);
        assertEquals(Collections.emptyList(), replies);
    }

    private static Context application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A minimal SpinObject with a fixed id and display name, enough to fill SpinAdapter.
     */
    private static SpinObject spinObject(String id, String name) {
        return new SpinObject() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        };
    }

    @Test
    public void spinAdaptersFindEntriesAndShowTheirNames() {
        FrameLayout parent = new FrameLayout(application());
        SpinAdapter spinAdapter = new SpinAdapter(application(), R.layout.spinner_model,
                new SpinObject[]{spinObject("1", "one"), spinObject("2", "two")});
        // findItem looks entries up by id and gives null for an unknown id; getView shows the
        // entry's name.
        assertEquals("two", spinAdapter.findItem("2").getName());
        assertNull(spinAdapter.findItem("3"));
        assertEquals("two", ((TextView) spinAdapter.getView(1, null, parent)).getText().toString());

        SpinAdapterModel modelAdapter = new SpinAdapterModel(application(), R.layout.spinner_model, new Model_Name[]{
                new Model_Name("ICS0000001", "LED-A", "A1", "C", "4000", "T8"), new Model_Name("ICS0000002", "LED-B", "A1", "C", "4000", "T8")});
        // findItemDevice looks up by Model_Name's first field, while the second field is the name
        // shown in the drop-down.
        assertEquals("LED-B", modelAdapter.findItemDevice("ICS0000002").getName());
        assertNull(modelAdapter.findItemDevice("ICS0000003"));
        assertEquals("LED-A", ((TextView) modelAdapter.getDropDownView(0, null, parent)).getText().toString());
    }

    @Test
    public void recyclerAdaptersBindTheirRows() {
        // A rank-card row shows the lot and the three numbers in view order; the first field, such
        // as RC1, is expected not to appear among the row's texts.
        assertEquals(Arrays.asList("LOT1 10 50 40", "LOT2 20 50 20"), rows(new RankCard_Adapter(Arrays.asList(
                new RankCard_Lists("RC1", "LOT1", "10", "50", "40"), new RankCard_Lists("RC2", "LOT2", "20", "50", "20")), application())));
        assertEquals(Arrays.asList("tape", "reel"), rows(new Material_Adapter(Arrays.asList(new Material_Lists("tape"), new Material_Lists("reel")), application())));
    }

    /** Shows the adapter in a RecyclerView on a screen and gives the texts of each row it made. */
    private List<String> rows(RecyclerView.Adapter<?> adapter) {
        // A plain Activity hosts the list. setContentView gives it a window, and idling the main
        // looper lets the layout pass create the rows.
        Activity activity = start(Activity.class, null);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only rows the layout created are read, so a list taller than the screen would give fewer
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Every direct child of a row must be a TextView, or this cast throws
                // ClassCastException.
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    @Test
    public void convertParsesOrGivesNow() {
        Calendar parsed = ConvertStringToCalendar.convert("2024-03-05 08:15", "yyyy-MM-dd HH:mm");
        assertEquals(2024, parsed.get(Calendar.YEAR));
        // Calendar months are zero-based, so March is Calendar.MARCH, whose value is 2.
        assertEquals(Calendar.MARCH, parsed.get(Calendar.MONTH));
        assertEquals(15, parsed.get(Calendar.MINUTE));

        // Unparseable text gives the current time rather than null or an exception, so the result
        // must fall between the two clock reads taken around the call.
        long before = System.currentTimeMillis();
        long now = ConvertStringToCalendar.convert("not a date", "yyyy-MM-dd").getTimeInMillis();
        assertTrue(now >= before && now <= System.currentTimeMillis());
    }
}
