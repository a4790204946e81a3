/*
 * Stand-in for the label print server: one job a connection, a "PST ..." line then the payload
 * line. A payload of six '|'-separated fields is printed (recorded and logged) and answered "OK";
 * anything else is answered "NG".
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintServer {
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public PrintServer(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "print-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (Exception ignored) {
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                String header = in.readLine();
                String payload = in.readLine();
                if (header != null && header.startsWith("PST ") && payload != null && payload.split("\\|", -1).length == 6) {
                    printed.add(payload);
                    System.out.println("printed: " + payload);
                    out.println("OK");
                } else {
                    out.println("NG");
                }
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.out.println("print server: " + e);
                }
            }
        }
    }
}
