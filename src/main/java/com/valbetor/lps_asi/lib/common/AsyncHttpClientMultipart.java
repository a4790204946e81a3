package com.valbetor.lps_asi.lib.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valbetor.lps_asi.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data POST on a background thread: a String value is a form field, a byte[]
 * value a file part named by its key. onFinished runs on the UI thread.
 */
public abstract class AsyncHttpClientMultipart extends AsyncTask<Void, Void, String> {
    private static final String BOUNDARY = "----lps_asi_boundary";
    private final Context context;
    private final String url;
    private final Map<String, Object> data;
    private int responseCode = -1;

    public AsyncHttpClientMultipart(Context context, String url, Map<String, Object> data) {
        this.context = context;
        this.url = url;
        this.data = data;
    }

    public abstract void onFinished(String response, int responseCode);

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, Object> part : data.entrySet()) {
                    String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
                    if (part.getValue() instanceof byte[]) {
                        head += "; filename=\"" + part.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                        out.write(head.getBytes(StandardCharsets.UTF_8));
                        out.write((byte[]) part.getValue());
                    } else {
                        out.write((head + "\r\n\r\n" + part.getValue()).getBytes(StandardCharsets.UTF_8));
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : FileUtil.readAll(in);
        } catch (Exception e) {
            Log.e(context.getString(R.string.tag), "HTTP error: " + url, e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        onFinished(response, responseCode);
    }
}
