// A stand-in for the KostyKast media server, for trying and testing the shell's server mode on
// this machine: HTTPS on localhost. GET /api/health names the server as the shell's check wants it;
// any other GET path serves the bundled web app of src/main/assets/web, so that server mode has a page.
// Run from the project's root: java stubs/MediaServer.java <port> <keystore.p12> <password>
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MediaServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        File web = new File("src/main/assets/web").getCanonicalFile();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(web, "/".equals(path) ? "index.html" : path).getCanonicalFile();
            byte[] body = "Not Found".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if ("/api/health".equals(path)) {
                body = "{\"name\":\"KostyKast\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (file.toPath().startsWith(web.toPath()) && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=UTF-8"
                    : name.endsWith(".js") ? "text/javascript" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            } else status = 404;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        System.out.println("Media server stand-in on https://localhost:" + port);
    }
}
