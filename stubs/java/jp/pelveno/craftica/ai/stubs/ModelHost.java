/*
 * Stand-in for the host the model is downloaded from: HTTPS on 127.0.0.1 with the keytool
 * certificate the build made, serving the files in stubs/model. Inside the Robolectric sandbox
 * only Conscrypt can run the server side of TLS, so the SSLContext comes from it.
 */
package jp.pelveno.craftica.ai.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class ModelHost {
  /** Where the stand-in model files live. */
  static final File FILES = new File("stubs/model").getAbsoluteFile();

  /** When set, served in place of every file: a test's way to send a wrong download. */
  public volatile byte[] replacement;

  ModelHost(int port, File keyStore) throws Exception {
    var store = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(keyStore)) {
      store.load(input, "craftica".toCharArray());
    }
    var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "craftica".toCharArray());
    var tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    tls.init(keys.getKeyManagers(), null, null);
    var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 8);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(2));
    server.createContext("/models/", exchange -> {
      var file = new File(FILES, exchange.getRequestURI().getPath().substring("/models/".length()));
      byte[] body = replacement;
      if (body == null && file.isFile() && file.getParentFile().equals(FILES)) {
        body = Files.readAllBytes(file.toPath());
      }
      if (body == null || !"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }
}
