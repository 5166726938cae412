// Stand-in for the merchant's key server (GetRSA.php on portal.example), a payment service that can't be had here.
// For a form with an order_id (not empty, not "null") it makes an RSA key pair and answers the public key as Base64
// of its X.509 form; it prints the private key and keeps it in privateKeys, so that a run can decrypt what the app
// sent. Otherwise it answers "!ERROR!" and the reason on a second line. It serves TLS on 127.0.0.1:443 from the
// PKCS12 store that the system property "keystore" names.
package portal;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.*;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class KeyServer {
    public static final Map<String, PrivateKey> privateKeys = new ConcurrentHashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/pg/android_response_handler/GetRSA.php", KeyServer::getRsa);
        server.start();
    }

    private static void getRsa(HttpExchange exchange) throws IOException {
        String orderId = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && URLDecoder.decode(pair[0], UTF_8).equals("order_id")) {
                orderId = URLDecoder.decode(pair[1], UTF_8);
            }
        }
        String answer = "!ERROR!\nThe order_id is missing";
        if (orderId != null && !orderId.isEmpty() && !orderId.equals("null")) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                privateKeys.put(orderId, pair.getPrivate());
                System.out.println("KeyServer: private key (PKCS8, Base64) for order " + orderId + ": "
                        + Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                answer = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            } catch (GeneralSecurityException e) {
                answer = "!ERROR!\n" + e;
            }
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
