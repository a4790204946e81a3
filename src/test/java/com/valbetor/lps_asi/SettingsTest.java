/*
 * Checks Settings against the files folder and against the web API and FTP server run by standIns.
 * It covers reading Settings.csv, MngInfo.csv and UserInfo.csv on init, fetching the last two when
 * they are missing, reading from a folder given as a DocumentFile, saving and deleting files, and
 * handling bad lines, absent files and stopped servers. Settings is used only through static
 * methods, so values read by one call are still seen by later calls within a test.
 */
package com.valbetor.lps_asi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.valbetor.lps_asi.lib.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends AppDriver {
    /**
     * The Robolectric application, used for init and for the content resolver that the
     * DocumentFile reads need.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String read(String name) throws Exception {
        // Decodes the file with the platform default charset.
        return new String(Files.readAllBytes(new File(files, name).toPath()));
    }

    @Test
    public void initReadsTheThreeFiles() {
        Settings.init(context);

        assertEquals("http", Settings.getServerMode());
        // The web_api entry is expected to carry the port the web API actually listens on.
        assertEquals("http://127.0.0.1:" + standIns.webApi.port() + "/web_api", Settings.getMgmtList().get("web_api"));
        assertEquals("LEADER", Settings.getUsrList().get("100001"));
    }

    @Test
    public void initDownloadsMissingFilesOverHttp() throws Exception {
        // With everything but Settings.csv deleted, init has to fetch the other two files. The
        // fetch completes later, so the test waits until both files exist before comparing.
        Settings.removeAllFileExceptSettings(files);
        Settings.init(context);
        waitFor(() -> new File(files, "MngInfo.csv").exists() && new File(files, "UserInfo.csv").exists());

        assertEquals(new String(Files.readAllBytes(new File("stubs/data/config/MngInfo.csv").toPath())), read("MngInfo.csv"));
        // The first init ran when neither file existed, so init is called again to parse the
        // fetched files.
        Settings.init(context);
        assertEquals("OPERATOR", Settings.getUsrList().get("100002"));
        assertEquals("127.0.0.1", Settings.getMgmtList().get("printer_server_ip"));
    }

    @Test
    public void initDownloadsMissingFilesOverFtp() throws Exception {
        // Unlike the HTTP case, init is called only once and the wait is on the parsed lists. The
        // FTP fetch is therefore expected to fill the lists without a second init.
        writeConfig("ftp", "127.0.0.1:" + standIns.ftpPort(), 0);
        Settings.removeAllFileExceptSettings(files);
        Settings.init(context);

        waitFor(() -> "LEADER".equals(Settings.getUsrList().get("100001")) && !Settings.getMgmtList().isEmpty());
        assertEquals("19100", Settings.getMgmtList().get("printer_server_port"));
    }

    @Test
    public void readsFilesOfChosenFolder() throws Exception {
        File folder = Files.createTempDirectory("chosen").toFile();
        Files.write(new File(folder, "Settings.csv").toPath(), "server_mode,ftp\n".getBytes());
        Files.write(new File(folder, "MngInfo.csv").toPath(), "web_api,http://127.0.0.1:1/web_api\n".getBytes());
        Files.write(new File(folder, "UserInfo.csv").toPath(), "200001,LEADER\n".getBytes());
        DocumentFile chosen = DocumentFile.fromFile(folder);
        // init first loads the files folder, so the asserts below show the chosen folder's values
        // replacing those.
        Settings.init(context);

        Settings.readSettingFile(chosen, context.getContentResolver());
        Settings.readManagementFile(chosen, context.getContentResolver());
        Settings.readUserInfoFile(chosen, context.getContentResolver());

        assertEquals("ftp", Settings.getServerMode());
        assertEquals("http://127.0.0.1:1/web_api", Settings.getMgmtList().get("web_api"));
        assertEquals("LEADER", Settings.getUsrList().get("200001"));

        // Reading from a folder that lacks all three files is expected neither to throw nor to
        // change the values read before.
        DocumentFile empty = DocumentFile.fromFile(Files.createTempDirectory("empty").toFile());
        Settings.readSettingFile(empty, context.getContentResolver());
        Settings.readManagementFile(empty, context.getContentResolver());
        Settings.readUserInfoFile(empty, context.getContentResolver());
        assertEquals("ftp", Settings.getServerMode());
    }

    @Test
    public void savesAndRemovesFiles() throws Exception {
        Settings.init(context);
        Map<String, String> settings = new HashMap<>();
        settings.put("server_mode", "ftp");
        settings.put("server", "127.0.0.1:2121");
        // The list is cleared before reading back, so the asserted values can only come from the
        // written file.
        Settings.updateSettingsFile(settings, files.getPath());
        Settings.setSettingList(new HashMap<>());
        Settings.readSettingFile(files);
        assertEquals("127.0.0.1:2121", Settings.getServer());
        assertEquals("ftp", Settings.getServerMode());

        // removeAllFileExceptSettings keeps Settings.csv, whereas removeAllFile also deletes it.
        Settings.removeAllFileExceptSettings(files);
        assertTrue(new File(files, "Settings.csv").exists());
        assertFalse(new File(files, "MngInfo.csv").exists() || new File(files, "UserInfo.csv").exists());
        write("UserInfo.csv", "100001,LEADER\n");
        Settings.removeAllFile(files);
        assertFalse(new File(files, "Settings.csv").exists() || new File(files, "UserInfo.csv").exists());
    }

    @Test
    public void badLinesAbsentFilesAndFailedDownloads() throws Exception {
        Settings.init(context);
        // A line without a comma is skipped and the good line is kept, so two lines give one user.
        write("UserInfo.csv", "100001,LEADER\nbroken\n");
        Settings.readUserInfoFile(files);
        assertEquals(1, Settings.getUsrList().size());

        // A MngInfo.csv made only of a bad line is expected to throw IOException, unlike
        // UserInfo.csv above, which skipped its bad line.
        write("MngInfo.csv", "broken\n");
        try {
            Settings.readManagementFile(files);
            fail("a file of bad lines is read");
        } catch (IOException expected) {
        }
        new File(files, "UserInfo.csv").delete();
        try {
            Settings.readUserInfoFile(files);
            fail("an absent file is read");
        } catch (IOException expected) {
        }

        // With the servers stopped, the missing files cannot be fetched. After a second of idle
        // time a second init still finds neither file, and both lists end empty.
        standIns.stop();
        Settings.removeAllFileExceptSettings(files);
        Settings.init(context);
        idleFor(1000);
        Settings.init(context);
        assertTrue(Settings.getMgmtList().isEmpty() && Settings.getUsrList().isEmpty());
    }
}
