// Stand-ins for the four servers the app names (licence, e-mail relay, content, version), which
// cannot be reached here. JDK only: `java stubs/StubServer.java` from the project's root serves
// them over HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/keystore.p12;
// stubs/hosts points their host names here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final char[] PASSWORD = "stromping".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/code-check.php", StubServer::licence);
        server.createContext("/app/stromping-email-alert.php", StubServer::email);
        server.createContext("/app/stromping-app-content.php", exchange -> file(exchange, "stubs/content.json"));
        server.createContext("/app/version-check.php", exchange -> file(exchange, "stubs/version.json"));
        server.start();
        System.out.println("Stub servers on https://127.0.0.1:443");
    }

    // Licence server stand-in: it always refuses, whatever code or device it is asked about.
    private static void licence(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String code = query.getOrDefault("code", "");
        String answer;
        if ("1".equals(query.get("trialStatus"))) {
            answer = "{\"valid\":false,\"trialAvailable\":false,\"message\":\"Testphase auf diesem Gerät bereits genutzt.\"}";
        } else if ("1".equals(query.get("lookup"))) {
            answer = "{\"valid\":false,\"message\":" + quote("Kein Code für Gerät " + query.getOrDefault("device", "-") + " gefunden.") + "}";
        } else {
            answer = "{\"valid\":false,\"message\":" + quote("Code " + code + " nicht gefunden.") + "}";
        }
        reply(exchange, 200, answer);
    }

    // E-mail relay stand-in: appends each mail to stubs/mailbox instead of sending it.
    private static void email(HttpExchange exchange) throws IOException {
        Map<String, String> mail = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String to = mail.getOrDefault("email", "").trim();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            reply(exchange, 400, "{\"ok\":false,\"message\":" + quote("Ungültige E-Mail-Adresse: " + to) + "}");
            return;
        }
        String entry = "To: " + to + "\nSubject: " + mail.getOrDefault("subject", "") + "\n\n" + mail.getOrDefault("body", "") + "\n\n";
        Files.writeString(Path.of("stubs/mailbox"), entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, 200, "{\"ok\":true,\"message\":" + quote("E-Mail an " + to + " gesendet.") + "}");
    }

    // Content and version server stand-ins: serve the JSON files beside this one.
    private static void file(HttpExchange exchange, String path) throws IOException {
        reply(exchange, 200, Files.readString(Path.of(path), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
