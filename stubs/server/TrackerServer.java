// Stand-in for the tracking server (not to be had here): see README, stubs/.
//
// A small HTTPS server, JDK only, answering what Processor calls:
//   GET  /Authentication?username=..&password=..   [{"ticket":"..."}] for a known account, else an empty body
//   POST /v1.0/Tracking/Devices/Register            keeps the device
//   GET  /v1.1/Settings/Apps/VoyageTracker          the account's CustomerVoyageTrackerSettings, as a JSON array
//   POST /v1.0/Tracking/Devices/CheckIns            keeps the check-in and prints one line for it
// The last three need a live ticket in the Authorization header, else 401. Tickets live in memory,
// so a restarted server answers 401 to old ones.
//
// Run: java stubs/server/TrackerServer.java [keystore.p12] [accounts.txt] [port]
// (defaults target/tracker/server.p12, made by the Maven build, stubs/server/accounts.txt and 443).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<String> checkIns = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "target/tracker/server.p12";
        String accountsFile = args.length > 1 ? args[1] : "stubs/server/accounts.txt";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        new TrackerServer(accountsFile).start(keystore, port);
    }

    TrackerServer(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] account = line.split("\t");
                accounts.put(account[0], account);
            }
        }
    }

    void start(String keystore, int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "");
            }
        });
        server.start();
        System.out.println("Tracking server listening on port " + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/Authentication")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] account = accounts.get(query.get("username"));
            if (account == null || !account[1].equals(query.get("password"))) {
                System.out.println("AUTHENTICATION refused user=" + query.get("username"));
                send(exchange, 200, "");
                return;
            }
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, account);
            System.out.println("AUTHENTICATION user=" + account[0]);
            send(exchange, 200, "[{\"ticket\":\"" + ticket + "\"}]");
            return;
        }
        String[] account = tickets.get(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            System.out.println("UNAUTHORIZED " + path);
            send(exchange, 401, "");
        } else if (path.equals("/v1.0/Tracking/Devices/Register") && post(exchange)) {
            devices.put(field(body, "DeviceID"), account[0]);
            System.out.println("REGISTER user=" + account[0] + " device=" + field(body, "DeviceID")
                    + " manufacturer=" + field(body, "Manufacturer") + " model=" + field(body, "Name")
                    + " os=" + field(body, "OSVersion"));
            send(exchange, 200, "true");
        } else if (path.equals("/v1.1/Settings/Apps/VoyageTracker")) {
            send(exchange, 200, "[{\"CustomerID\":" + account[2] + ",\"CustomerGUID\":\"" + account[3]
                    + "\",\"AppEnabled\":" + account[4] + ",\"SOSEnabled\":" + account[5]
                    + ",\"SOSCallEnabled\":" + account[6] + ",\"SOSCallNumber\":\"" + account[7] + "\"}]");
        } else if (path.equals("/v1.0/Tracking/Devices/CheckIns") && post(exchange)) {
            checkIns.add(body);
            System.out.println("CHECKIN user=" + account[0] + " device=" + field(body, "DeviceID")
                    + " time=" + field(body, "TimeStamp") + " latitude=" + field(body, "Latitude")
                    + " longitude=" + field(body, "Longitude") + " speed=" + field(body, "Speed")
                    + " course=" + field(body, "Course") + " battery=" + field(body, "BatteryLevel")
                    + " emergency=" + field(body, "Emergency") + " userActivated=" + field(body, "UserActivated"));
            send(exchange, 200, "true");
        } else {
            send(exchange, 404, "");
        }
    }

    private static boolean post(HttpExchange exchange) {
        return exchange.getRequestMethod().equals("POST");
    }

    /** The first value of a JSON member by name: a string's text, or a number or literal as written. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\]\\s]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
