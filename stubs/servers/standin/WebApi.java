/*
 * Stand-in for the web API server (the PHP endpoints under web_api): answers from the csv files
 * of the data folder, filtered by the request's values. generate_label stores the label rows
 * under a new 16-character lot, which taping_label.php then finds; save_image stores the photo
 * in the images folder. Any other GET serves a file of the data folder (config/MngInfo.csv).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

public class WebApi {
    public final List<JSONObject> items, machines, users, labels;
    /** Every JSON request served, with its "endpoint". */
    public final List<JSONObject> requests = new ArrayList<>();
    private final File data, images;
    private final HttpServer server;
    private int lot_seq = 0;

    public WebApi(int port, File data, File images) throws Exception {
        this.data = data;
        this.images = images;
        items = readCsv("items.csv");
        machines = readCsv("machines.csv");
        users = readCsv("users.csv");
        labels = readCsv("taping_labels.csv");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private List<JSONObject> readCsv(String name) throws Exception {
        List<String> lines = Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8);
        String[] keys = lines.get(0).split(",");
        List<JSONObject> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(",", -1);
            JSONObject row = new JSONObject();
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    private synchronized void handle(HttpExchange exchange) {
        int code = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/web_api/")) {
                File file = new File(data, path);
                if (!file.isFile()) {
                    throw new IllegalArgumentException("not found: " + path);
                }
                reply = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } else if (path.equals("/web_api/save_image.php")) {
                reply = saveImage(exchange);
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = new JSONObject(body).put("endpoint", path.substring("/web_api/".length()));
                requests.add(request);
                reply = answer(request.getString("endpoint"), request);
            }
        } catch (Exception e) {
            code = 400;
            reply = "{\"status\":\"error\",\"affected_rows\":0,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        try {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.out.println("web API: " + e);
        }
    }

    private String answer(String endpoint, JSONObject request) throws Exception {
        String command = endpoint + " " + request.optString("cmd");
        switch (command) {
            case "taping_label.php search":
                return select(labels, row -> row.optString("taping_lot_no").equals(request.optString("taping_lot_no")));
            case "users.php search":
                return select(users, row -> row.optString("user_id").equals(request.optString("user_id")));
            case "machine_master.php check_machine_no":
                return select(machines, row -> row.optString("Machine_No").equals(request.optString("machine_no")));
            case "item_master.php search_rank":
                return select(items, row -> row.optString("ICS_Code").equals(request.optString("ics_code")));
            case "item_master.php search":
                return select(items, row -> row.optString("ICS_Code").equals(request.optString("ics_code"))
                        && row.optString("Rank").equals(request.optString("rank")));
            case "item_master.php new_model":
                return select(items, row -> row.optString("Rank").equals(request.optString("rank"))
                        && row.optString("Product_Name").startsWith(request.optString("name"))
                        && !row.optString("ICS_Code").equals(request.optString("ics_code")));
            case "generate_label.php generate_label":
                return generateLabel(request);
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    private static String select(List<JSONObject> rows, Predicate<JSONObject> filter) {
        JSONArray found = new JSONArray();
        for (JSONObject row : rows) {
            if (filter.test(row)) {
                found.put(row);
            }
        }
        return found.toString();
    }

    /**
     * The new lot: "TP", machine no., the date parts sent, then a running number up to 16
     * characters.
     */
    private String generateLabel(JSONObject request) throws Exception {
        JSONArray label_datas = request.getJSONArray("label_datas");
        String prefix = "TP" + request.getString("machine_no") + request.getString("year") + request.getString("month") + request.getString("date");
        String lot = null;
        while (lot == null || !select(labels, taken(lot)).equals("[]")) {
            lot = prefix + String.format("%0" + (16 - prefix.length()) + "d", ++lot_seq);
        }
        for (int i = 0; i < label_datas.length(); i++) {
            JSONObject row = label_datas.getJSONObject(i);
            row.put("taping_lot_no", lot);
            labels.add(row);
        }
        return new JSONObject().put("status", "success").put("affected_rows", label_datas.length()).put("error", lot).toString();
    }

    private static Predicate<JSONObject> taken(String lot) {
        return row -> row.optString("taping_lot_no").equals(lot);
    }

    /**
     * Field "json" names the image file; the part of that name holds the JPEG as Base64 text.
     */
    private String saveImage(final HttpExchange exchange) throws Exception {
        List<FileItem> parts = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        });
        String name = null;
        for (FileItem part : parts) {
            if (part.getFieldName().equals("json")) {
                name = new JSONObject(part.getString("UTF-8")).getString("image_file");
            }
        }
        for (FileItem part : parts) {
            if (part.getFieldName().equals(name)) {
                if (!images.isDirectory() && !images.mkdirs()) {
                    throw new IllegalStateException("cannot create " + images);
                }
                Files.write(new File(images, name).toPath(), Base64.getDecoder().decode(part.get()));
                return new JSONObject().put("status", "success").toString();
            }
        }
        throw new IllegalArgumentException("no image part named " + name);
    }
}
