/*
 * Stand-in for the licence server, for the tests on this host: an HTTPS server on a free port of
 * this machine that refuses every request (403, empty body) and remembers what it was asked. Its
 * certificate, for localhost, is made by the build (keytool, into target/) and is the test JVM's
 * key and trust store (surefire's argLine), so SolriBex's HTTPS calls reach it. The licence client
 * stand-in finds it through the system property solribex.licenseServer, set to url().
 */
package ai.solribex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLContext;

public final class LicenceServer implements AutoCloseable {
  private final HttpsServer server;
  private final List<String> requests = new CopyOnWriteArrayList<>();

  public LicenceServer() throws IOException, NoSuchAlgorithmException {
    server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
    });
    server.start();
  }

  /** The server's address, https://localhost:port. */
  public String url() {
    return "https://localhost:" + server.getAddress().getPort();
  }

  /** Each request so far, oldest first, as "METHOD /path?query body". */
  public List<String> requests() {
    return requests;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
