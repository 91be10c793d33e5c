/* Stand-in for the release server (pos-lite.example), which can't be had here. It serves
 * stubs/host/release/android-release.json at /lite/android-release.json over TLS. A run reaches it
 * by settings alone: the JVM's https.proxyHost and https.proxyPort point at it, it answers the
 * proxy CONNECT for pos-lite.example:443 itself, and its certificate (made by the build with
 * keytool, target/release-server.p12) is the JVM's trust store (javax.net.ssl.trustStore). The
 * address in AppUpdates stays as it is. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ReleaseServer implements AutoCloseable {
    static final String HOST = "pos-lite.example";
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext tls = SSLContext.getInstance("TLS");
    private final byte[] release = Files.readAllBytes(Paths.get("stubs/host/release/android-release.json"));

    /** Starts serving and points this JVM's HTTPS proxy settings at it. */
    public static ReleaseServer start() throws Exception {
        ReleaseServer server = new ReleaseServer();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.server.getLocalPort()));
        return server;
    }

    private ReleaseServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/release-server.p12"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        tls.init(factory.getKeyManagers(), null, null);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) try { Socket client = server.accept(); new Thread(() -> serve(client), "release-server-client").start(); } catch (IOException ignored) {}
        }, "release-server");
        accept.setDaemon(true);
        accept.start();
    }

    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            text.write(b);
            if (text.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return text.toString(StandardCharsets.ISO_8859_1);
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            OutputStream out = plain.getOutputStream();
            // Unlike an ordinary proxy, which would open a tunnel to whatever host CONNECT names,
            // this one accepts only pos-lite.example:443, answers 502 otherwise, and ends the TLS
            // session itself. It then serves one fixed file for one path and 404 for any other.
            if (!head(plain.getInputStream()).startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, HOST, 443, false)) {
                secure.setUseClientMode(false);
                boolean found = head(secure.getInputStream()).startsWith("GET /lite/android-release.json ");
                byte[] content = found ? release : new byte[0];
                OutputStream reply = secure.getOutputStream();
                reply.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                reply.write(content);
                reply.flush();
            }
        } catch (IOException ignored) {}
    }

    @Override public void close() throws IOException {
        server.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
