/*
 * Runs one HTTP request on a background thread and passes the reply body and status code to the
 * subclass's onFinished on the UI thread. doInBackground opens the connection, lets send write any
 * body, reads the status, and then reads the normal or the error stream. send is the hook that
 * AsyncHttpClientMultipart overrides. responseCode is written in doInBackground and read in
 * onPostExecute, which AsyncTask runs after doInBackground returns.
 */
package com.valbetor.lps_asi.lib.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valbetor.lps_asi.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a JSON body (a GET when the body is empty) on a background thread; onFinished gets the
 * reply body and HTTP code on the UI thread, or "" and -1 when there is no reply.
 */
public abstract class AsyncHttpClient extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final String url;
    private final String body;
    /**
     * Stays -1 when the request fails before a status arrives, which lets onFinished tell "no
     * reply" apart from an empty reply.
     */
    private int responseCode = -1;

    public AsyncHttpClient(Context context, String url, String body) {
        this.context = context;
        this.url = url;
        this.body = body;
    }

    protected abstract void onFinished(String response, int responseCode);

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            send(connection);
            // getResponseCode sends the request and waits for the status line.
            responseCode = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, so a 404 still delivers its
            // body.
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when the server sent no body.
            return in == null ? "" : FileUtil.readAll(in);
        } catch (Exception e) {
            // The failure is logged under the app's tag string and reported as an empty body with
            // the code left as it was.
            Log.e(context.getString(R.string.tag), "HTTP error: " + url, e);
            return "";
        }
    }

    protected void send(HttpURLConnection connection) throws IOException {
        // With an empty body nothing is written and the request stays a GET; turning on output
        // makes HttpURLConnection send a POST.
        if (!body.isEmpty()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        onFinished(response, responseCode);
    }
}
