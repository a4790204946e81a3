/*
 * Fetches one file by FTP on a background thread and reports a status string through the listener.
 * doInBackground splits host and port, logs in, switches to passive binary mode, checks the
 * command, and streams the remote file into the local one. Failures inside its try block come back
 * as "ERROR: ..." strings rather than exceptions, and onPostExecute delivers the result on the UI
 * thread.
 */
package com.valbetor.lps_asi.lib.common;

import android.os.AsyncTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * execute(server[:port], user, password, "download", localFile, remoteFile) fetches one file on a
 * background thread; the listener gets "OK" or "ERROR: ..." on the UI thread.
 */
public class AsyncFtpClient extends AsyncTask<String, Void, String> {
    public interface TaskListener {
        void onFinished(String response);
    }

    private final TaskListener listener;

    public AsyncFtpClient(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // "host:2121" gives a host and port 2121, while a bare "host" falls back to
        // FTP.DEFAULT_PORT (21).
        String[] server = params[0].split(":");
        FTPClient ftp = new FTPClient();
        try {
            ftp.setConnectTimeout(10000);
            ftp.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : FTP.DEFAULT_PORT);
            // Login is checked before the command, so bad credentials are reported even when the
            // command is unknown.
            if (!ftp.login(params[1], params[2])) {
                return "ERROR: login refused";
            }
            // Binary type keeps the file's bytes unchanged in transit.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (!params[3].equals("download")) {
                return "ERROR: unknown command " + params[3];
            }
            // The local file is created before the transfer starts, so a failed retrieve can leave
            // it empty or partly written; try-with-resources closes it before the status is
            // returned.
            try (OutputStream out = new FileOutputStream(params[4])) {
                return ftp.retrieveFile(params[5], out) ? "OK" : "ERROR: " + ftp.getReplyString();
            }
        } catch (Exception e) {
            // A non-numeric port, a refused connection and I/O errors all end here, with the
            // exception message as the reason.
            return "ERROR: " + e.getMessage();
        } finally {
            try {
                // disconnect runs on every path, early returns included; its own errors are
                // swallowed so they cannot replace the result.
                ftp.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onFinished(response);
    }
}
