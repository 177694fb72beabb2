/*
 * Stand-in for the company server, which can't be had here. A small HTTP server that does the
 * work the app asks of it (shared API: terminal config, card changes, the four data tables,
 * attendance rows) from the JSON data file it is given, stubs/data.json by default. Changes are
 * kept in memory only.
 *
 * Start: java -cp <gson jar> stubs/CompanyServer.java PORT [DATA_FILE]
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CompanyServer {
    private final JsonObject data;
    /**
     * Attendance rows received, by terminal id and row id.
     */
    public final Map<String, JsonObject> asistencias = new LinkedHashMap<>();
    private HttpServer server;

    public CompanyServer(String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    public static void main(String[] args) throws IOException {
        CompanyServer stub = new CompanyServer(args.length > 1 ? args[1] : "stubs/data.json");
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println("Servidor de prueba en http://localhost:" + port);
    }

    /**
     * Starts serving on the port (0 picks a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/Assist/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        }
        String terminalId = body != null ? text(body, "terminalid") : query.get("terminalid");
        JsonObject terminales = data.getAsJsonObject("terminales");
        if (terminalId == null || !terminales.has(terminalId)) {
            reply(exchange, 404, "{\"error\":\"terminal no registrada\"}");
        } else if (path.endsWith("/Configuracion")) {
            reply(exchange, 200, terminales.get(terminalId).toString());
        } else if (path.endsWith("/DataTable") && query.get("sp") != null && data.has(query.get("sp"))) {
            reply(exchange, 200, data.get(query.get("sp")).toString());
        } else if (path.endsWith("/Changes") && body != null) {
            reply(exchange, cambioDeCarnet(body), "{}");
        } else if (path.endsWith("/Asistencia") && body != null) {
            reply(exchange, asistencia(terminalId, body), "{}");
        } else {
            reply(exchange, 400, "{\"error\":\"solicitud invalida\"}");
        }
    }

    /**
     * ALTA links the card to the person, BAJA unlinks it; the next Personal download shows it.
     */
    private int cambioDeCarnet(JsonObject change) {
        for (JsonElement row : data.getAsJsonArray("sp_AndroidGetPersonal")) {
            JsonObject persona = row.getAsJsonObject();
            if (text(persona, "funcionario").equals(text(change, "funcionario"))) {
                String transaccion = text(change, "transaccion");
                if ("ALTA".equals(transaccion)) {
                    persona.addProperty("tagid", text(change, "tagid"));
                } else if ("BAJA".equals(transaccion)) {
                    persona.addProperty("tagid", "");
                } else {
                    return 400;
                }
                System.out.println("Carnet " + transaccion + ": " + text(change, "tagid") + " funcionario " + text(change, "funcionario"));
                return 200;
            }
        }
        return 400;
    }

    /**
     * Keeps the row; a resend of the same terminal and id replaces it.
     */
    private int asistencia(String terminalId, JsonObject row) {
        if (text(row, "fecha").isEmpty() || text(row, "funcionario").isEmpty()) {
            return 400;
        }
        asistencias.put(terminalId + "/" + text(row, "id"), row);
        System.out.println("Asistencia " + terminalId + "/" + text(row, "id") + ": " + text(row, "fecha") + " turno "
                + text(row, "turno") + " grupo " + text(row, "idgrupo") + " funcionario " + text(row, "funcionario")
                + " trato " + text(row, "trato") + " cantidad " + text(row, "cantsimple") + " falta " + text(row, "idFalta"));
        return 200;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
