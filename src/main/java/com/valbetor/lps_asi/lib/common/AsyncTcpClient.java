package com.valbetor.lps_asi.lib.common;

import android.content.Context;
import android.os.AsyncTask;

import com.valbetor.lps_asi.lib.TcpClient;

/**
 * Sends one message over its own connection through TcpClient; onFinished gets the first reply
 * line on the UI thread, or "ERROR" when nothing answers.
 */
public abstract class AsyncTcpClient extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final String ip;
    private final int port;
    private final String message;
    private String reply;

    public AsyncTcpClient(Context context, String ip, int port, String message) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.message = message;
    }

    protected abstract void onFinished(String reply);

    @Override
    protected String doInBackground(Void... voids) {
        // run is called directly on this background thread, not on a thread of its own.
        new TcpClient(ip, port, context, message, new TcpClient.OnMessageReceived() {
            @Override
            public void messageReceived(String line) {
                // Only the first line is kept; later lines are ignored.
                if (reply == null) {
                    reply = line;
                }
            }
        }).run();
        // null means no line came back, which callers see as "ERROR".
        return reply == null ? "ERROR" : reply;
    }

    @Override
    protected void onPostExecute(String reply) {
        onFinished(reply);
    }
}
