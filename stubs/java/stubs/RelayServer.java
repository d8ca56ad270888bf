/*
 * Stand-in for the remote connection server behind wss://server.example/jonnyconnect, which
 * can't be had here: a small relay on Java-WebSocket's WebSocketServer, written from the client's
 * messages in DisplayActivity. "getid" answers "id=<new id>"; "id=<id>&setpos=<pose>" stores the
 * pose and sends "pos=<pose>" to every connection that follows that id; "getpos&id=<id>" answers
 * "pos=<latest pose>" and makes the connection a follower, or "fehler=<text>" for an unknown id;
 * a message holding "heartbeat" also gets "heartbeatAntwort".
 *
 * It serves TLS with a certificate for server.example that it makes with the JDK's keytool when it
 * starts (target/relay/server.p12), and writes that certificate to target/relay/truststore.p12
 * for the app's run to trust (javax.net.ssl.trustStore); stubs/hosts points the name at this
 * machine (jdk.net.hosts.file).
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class RelayServer extends WebSocketServer {
    public static final String PASSWORD = "mbplayer";

    private final Set<String> ids = ConcurrentHashMap.newKeySet();
    private final Map<String, String> poses = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> followers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(4711);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public RelayServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    /** Makes the certificate, then serves TLS on the port; returns once it listens, or throws why it can't. */
    public static RelayServer start(int port) throws Exception {
        RelayServer relay = new RelayServer(port);
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(makeCertificate(new File("target/relay"))));
        relay.start();
        relay.started.await();
        if (relay.startError != null) {
            throw relay.startError;
        }
        return relay;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Relay auf wss://server.example/jonnyconnect");
    }

    static SSLContext makeCertificate(File dir) throws Exception {
        dir.mkdirs();
        File server = new File(dir, "server.p12");
        server.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=server.example",
                "-ext", "SAN=dns:server.example").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server.example", keys.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "truststore.p12"))) {
            trust.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Map<String, String> pairs = new HashMap<>();
        for (String part : message.split("&")) {
            String[] keyValue = part.split("=", 2);
            pairs.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
        }
        StringBuilder reply = new StringBuilder();
        String id = pairs.get("id");
        if (pairs.containsKey("getid")) {
            String newId = String.valueOf(nextId.getAndIncrement());
            ids.add(newId);
            reply.append("&id=").append(newId);
        }
        if (id != null && pairs.containsKey("setpos") && ids.contains(id)) {
            poses.put(id, pairs.get("setpos"));
            for (Map.Entry<WebSocket, String> follower : followers.entrySet()) {
                if (follower.getValue().equals(id) && follower.getKey().isOpen()) {
                    follower.getKey().send("pos=" + pairs.get("setpos"));
                }
            }
        }
        if (pairs.containsKey("getpos")) {
            if (id == null || !ids.contains(id)) {
                reply.append("&fehler=Unbekannte ID ").append(id);
            } else {
                followers.put(conn, id);
                if (poses.containsKey(id)) {
                    reply.append("&pos=").append(poses.get(id));
                }
            }
        }
        if (pairs.containsKey("heartbeat")) {
            reply.append("&heartbeatAntwort");
        }
        if (reply.length() > 0) {
            conn.send(reply.substring(1));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        followers.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // Before onStart, only a failed bind of the port comes here.
        if (started.getCount() > 0) {
            startError = ex;
        }
        started.countDown();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
