/*
 * Runs the whole app outside a test suite: main sets system properties and runs the single test
 * method through JUnitCore. That method points Settings.csv at the HTTP or FTP port named in the
 * properties file, launches the app, and replays the steps given in the steps property. Each step
 * is one whitespace-separated token whose form picks the action, and any dialog shown after a step
 * is printed. The final screen is printed as a view tree and also drawn to target/screen.png; the
 * GraphicsMode annotation makes Robolectric render it natively.
 */
package com.valbetor.lps_asi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valbetor.lps_asi.lib.KeyMapping;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import standin.StandIns;

/**
 * Runs the app against the stand-ins started apart (README): provisions Settings.csv, starts the
 * launcher, plays the steps of -Dsteps and shows the screen. Not a test: main runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppDriver {

    public static void main(String[] args) {
        System.setProperty("standins.external", "true");
        // A value given on the command line is kept; the preinstrumented-jar option is turned off
        // only when none is given.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when the run had no failures, so calling scripts can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Properties settings = StandIns.settings("stubs/standins.properties");
        boolean ftp = "ftp".equals(System.getProperty("mode"));
        writeConfig(ftp ? "ftp" : "http", "127.0.0.1:" + settings.getProperty(ftp ? "ftp_port" : "web_port"), 0);

        // Checked before the first launch: if UserInfo.csv is absent, that launch is expected to
        // fetch the config files. The code then waits until both files are non-empty and launches
        // again so the fetched files are read.
        boolean downloaded = !new File(files, "UserInfo.csv").exists();
        launch();
        if (downloaded) {
            waitFor(() -> new File(files, "UserInfo.csv").length() > 0 && new File(files, "MngInfo.csv").length() > 0);
            System.out.println("config files downloaded (" + (ftp ? "ftp" : "http") + "); launcher restarted");
            launch();
        }
        show("launcher");

        // An empty or missing steps property splits into a single empty token, which the isEmpty
        // check skips.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("> " + step);
            // On the menu screen a btn_ name opens the screen behind that button; on any other
            // screen it presses the button.
            if (step.startsWith("btn_")) {
                if (screen instanceof Menu_Activity) {
                    open(id(step));
                } else {
                    press(id(step));
                }
            } else if (step.startsWith("scan=")) {
                scan(step.substring(5));
            } else if (step.startsWith("key=")) {
                // The text after key= must be a KeyMapping constant name, or valueOf throws
                // IllegalArgumentException.
                key(KeyMapping.valueOf(step.substring(4)));
            } else if (step.startsWith("camera=")) {
                // camera=ok returns RESULT_OK, and any other camera= value returns
                // RESULT_CANCELED. Because scan= and key= are tested first, a colon inside their
                // values does not make them spinner steps.
                camera(step.equals("camera=ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            } else if (step.contains(":")) {
                ((Spinner) screen.findViewById(id(step.split(":")[0]))).setSelection(Integer.parseInt(step.split(":")[1]));
            } else {
                // A token with a colon, such as name:2, selects item 2 of that spinner. Any other
                // token is name=text and types everything after the first '='.
                type(id(step.split("=")[0]), step.substring(step.indexOf('=') + 1));
            }
            String dialog = dialog();
            if (dialog != null) {
                System.out.println("  dialog: " + dialog);
            }
        }
        waitFor(() -> true);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        show(screen.getClass().getSimpleName());
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a mistyped step name yields id 0 here
     * instead of an error.
     */
    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /**
     * The decor view must already be laid out, because a width or height of 0 makes createBitmap
     * throw. The PNG overwrites the previous one, and the target folder must exist for the stream
     * to open.
     */
    private void show(String title) throws Exception {
        System.out.println("== " + title + " ==");
        print(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first, skipping each view that is not VISIBLE together with all its
     * children. Buttons and edit fields are TextViews too, so their text is printed; a view
     * without an id is printed under an empty name.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? screen.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof Spinner) {
            System.out.println("  " + name + ": " + ((Spinner) view).getSelectedItem());
        }
        // A Spinner is also a ViewGroup, but its item views are not walked, because its selection
        // was already printed above.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
