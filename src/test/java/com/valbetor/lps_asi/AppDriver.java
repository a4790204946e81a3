package com.valbetor.lps_asi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.keyence.autoid.sdk.scan.ScanManager;
import com.valbetor.lps_asi.lib.KeyMapping;
import com.valbetor.lps_asi.lib.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Drives the app as an operator does: starts the launcher, opens a screen, scans through the
 * scanner stand-in, types, presses and plays the camera. Unless the system property
 * standins.external is set, each test gets its own stand-ins on free ports.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected StandIns standIns;
    protected File files, images;
    protected Activity screen;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // writeConfig puts the csv files in this folder.
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // FileProvider keeps its roots in a static cache, and each test has other folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // With standins.external set, nothing is started or written here; standIns stays null, and
        // tearDown skips stopping it.
        if (System.getProperty("standins.external") == null) {
            Properties settings = StandIns.settings("stubs/standins.properties");
            // Port 0 lets each server take a free port; the ports actually taken are read back
            // below.
            settings.setProperty("web_port", "0");
            settings.setProperty("print_port", "0");
            settings.setProperty("ftp_port", "0");
            // A fresh image folder for each test, so photo counts start at zero.
            images = Files.createTempDirectory("images").toFile();
            settings.setProperty("images", images.getPath());
            standIns = new StandIns(settings);
            // Points the app at the ports actually taken, with printing enabled.
            writeConfig("http", "127.0.0.1:" + standIns.webApi.port(), standIns.printServer.port());
        }
    }

    @After
    public void tearDown() {
        // Screens still alive at the end are paused, stopped and destroyed in that order; screens
        // already destroyed are skipped.
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (standIns != null) {
            standIns.stop();
        }
    }

    /** Settings.csv as a device is provisioned, and MngInfo.csv / UserInfo.csv when printPort > 0. */
    protected void writeConfig(String mode, String server, int printPort) throws Exception {
        write("Settings.csv", "device_no,HT01\nserver_mode," + mode + "\nserver," + server + "\nuser,lps\npassword,lps\npath,config\n");
        // A printPort of 0 or less writes only Settings.csv.
        if (printPort > 0) {
            write("MngInfo.csv", "web_api,http://" + server + "/web_api\nprinter_server_ip,127.0.0.1\nprinter_server_port," + printPort + "\n");
            // Replaces any UserInfo.csv left by an earlier write.
            Files.copy(new File("stubs/data/config/UserInfo.csv").toPath(), new File(files, "UserInfo.csv").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected void write(String name, String text) throws Exception {
        Files.write(new File(files, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() creates, starts and resumes the screen, so a Scanner screen has registered for
        // scans before the test acts.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Kept so tearDown can close the screen and close() can find the one in front.
        controllers.add(controller);
        screen = controller.get();
        return controller.get();
    }

    protected Menu_Activity launch() {
        return start(Menu_Activity.class, null);
    }

    /** Starts the launcher, presses one of its buttons and follows to the screen it opens. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(int button) throws Exception {
        Menu_Activity menu = launch();
        menu.findViewById(button).performClick();
        // The intent the menu started names the screen class, and that screen is built with the
        // same intent.
        Intent next = shadowOf(menu).getNextStartedActivityForResult().intent;
        return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** Opens a label screen from the launcher and scans a leader and a known lot. */
    protected void openLot(int button) throws Exception {
        open(button);
        scan("100001");
        scan("TP01412010000001");
    }

    /** Opens the screen with a leader and a lot, and presses Print for 2 labels while the print server is down. */
    protected void printWithServerDown(int button) throws Exception {
        openLot(button);
        type(R.id.edt_label_qty, "2");
        // put returns the old port, which is restored after the press, so only this print meets
        // the dead port.
        String port = Settings.getMgmtList().put("printer_server_port", deadPort());
        press(R.id.btn_print);
        Settings.getMgmtList().put("printer_server_port", port);
    }

    /** Presses Print, and P2 once the first label is out, as an operator who presses twice does. */
    protected void pressPrintTwice() {
        screen.findViewById(R.id.btn_print).performClick();
        // P2 is pressed once exactly one label is out and the second is still pending.
        waitFor(() -> standIns.printServer.printed.size() == 1);
        key(KeyMapping.P2);
    }

    protected void scan(String code) {
        // Clears earlier dialogs so dialog() reports only what this scan showed; type, press, key
        // and answerCamera do the same.
        ShadowDialog.reset();
        ScanManager.pullTrigger(code, "QR");
        settle();
    }

    protected void type(int field, String text) {
        ShadowDialog.reset();
        ((TextView) screen.findViewById(field)).setText(text);
        settle();
    }

    protected void press(int button) {
        ShadowDialog.reset();
        screen.findViewById(button).performClick();
        settle();
    }

    protected void key(KeyMapping key) {
        ShadowDialog.reset();
        // Key down and then key up, as one real press.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key.getId()));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key.getId()));
        settle();
    }

    /** Plays the camera app: writes a JPEG where it was asked to, then answers with resultCode. */
    protected void camera(int resultCode) throws Exception {
        answerCamera(resultCode);
        if (resultCode == Activity.RESULT_OK) {
            settle();
        }
    }

    /** As camera, but returns as soon as the screen has the answer, with its upload still pending. */
    protected void answerCamera(int resultCode) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        if (resultCode == Activity.RESULT_OK) {
            // A small solid bitmap is enough for a valid JPEG; tests check only its first two
            // bytes.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF3366CC);
            // Writes the file where the screen asked the camera to put the photo.
            try (OutputStream out = new FileOutputStream(((DefectiveLabel_Activity) screen).currentPhotoPath)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ShadowDialog.reset();
        shadowOf(screen).receiveResult(request.intent, resultCode, new Intent());
    }

    /** Closes the screen in front as the system does once it is finished. */
    protected void close() {
        // Closes only the screen started last.
        controllers.get(controllers.size() - 1).pause().stop().destroy();
    }

    /** Waits until the screen's "please wait" overlay is gone or the camera is asked for. */
    protected void settle() {
        waitFor(() -> {
            View alert = screen.findViewById(R.id.layout_alert);
            // A layout without the overlay counts as settled. So does a camera request, since that
            // wait leaves the overlay showing.
            return alert == null || alert.getVisibility() != View.VISIBLE
                    || shadowOf(screen).peekNextStartedActivityForResult() != null;
        });
    }

    /** Lets the screen run for the given time, as a waiting operator does. */
    protected static void idleFor(long millis) {
        // Counts wall-clock time and keeps the main looper running.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        do {
            // The main looper runs its pending tasks before each check, so callbacks posted from
            // background work get to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The label row that generate_label stored last. */
    protected JSONObject lastLabel() {
        // Throws when no label has been stored yet.
        return standIns.webApi.labels.get(standIns.webApi.labels.size() - 1);
    }

    /** A port on which nothing listens. */
    protected static String deadPort() throws Exception {
        // Port 0 picks a free port. Once the socket closes nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    protected String text(int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** The text of the dialog shown since the last action, or null. */
    protected static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        if (dialog instanceof SweetAlertDialog) {
            return ((SweetAlertDialog) dialog).getContentText();
        }
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        // Any other dialog is read from its txt_message view.
        return ((TextView) dialog.findViewById(R.id.txt_message)).getText().toString();
    }
}
