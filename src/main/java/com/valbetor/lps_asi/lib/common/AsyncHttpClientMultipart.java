/*
 * Builds a multipart/form-data body by hand in send and reuses AsyncHttpClient for the connection,
 * timeouts, reply reading and callback. The empty body given to the parent is never used, because
 * this class overrides send. Each map entry becomes one part, in the map's iteration order, and a
 * closing boundary ends the body.
 */
package com.valbetor.lps_asi.lib.common;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data POST on a background thread: a String value is a form field, a byte[]
 * value a file part named by its key. onFinished runs on the UI thread.
 */
public abstract class AsyncHttpClientMultipart extends AsyncHttpClient {
    private static final String BOUNDARY = "----lps_asi_boundary";
    private final Map<String, Object> data;

    public AsyncHttpClientMultipart(Context context, String url, Map<String, Object> data) {
        super(context, url, "");
        this.data = data;
    }

    @Override
    protected void send(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, Object> part : data.entrySet()) {
                // Every part opens with "--", the boundary and CRLF, then a Content-Disposition
                // header that uses the key as the field name.
                String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
                if (part.getValue() instanceof byte[]) {
                    // For a byte[] under the key "photo", the header adds filename="photo" and an
                    // octet-stream content type, followed by the blank line that comes before the
                    // raw bytes.
                    head += "; filename=\"" + part.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    out.write((byte[]) part.getValue());
                } else {
                    // Any other value is joined by string concatenation, so a non-String value
                    // appears as its toString() and null as "null".
                    out.write((head + "\r\n\r\n" + part.getValue()).getBytes(StandardCharsets.UTF_8));
                }
                // A CRLF closes each part before the next boundary line.
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The trailing "--" after the boundary marks the end of the body.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
