// Stand-in HTTPS front for the fixed hosts the app names (api.themoviedb.org, updates.example):
// one server on 127.0.0.1:443 with the build's certificate (target/stubs-key.p12) that hands
// each request to the stand-in for its Host. The JVM reaches it through -Djdk.net.hosts.file
// and -Djavax.net.ssl.trustStore (see pom.xml).
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SecureFront {
    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private SecureFront() {}

    /** Starts the front once per JVM and routes the host to the handler. */
    public static synchronized void route(String host, HttpHandler handler) throws Exception {
        HOSTS.put(host, handler);
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs-key.p12")) { keys.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes list every named curve once per JVM; Robolectric's Conscrypt
        // provider rejects the binary ones, so that first listing runs without it.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        if (conscrypt != null) java.security.Security.removeProvider("Conscrypt");
        try { tls.createSSLEngine().getSession(); }
        finally { if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1); }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            String name = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            HttpHandler target = HOSTS.get(name);
            if (target != null) target.handle(ex);
            else IptvServer.send(ex, 404, "text/plain", new byte[0]);
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }
}
