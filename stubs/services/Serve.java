// Starts the two web-service stand-ins (SpeechServer, PlaceServer) on one loopback port: the app
// keeps its fixed URLs and reaches both through the JVM proxy settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. The speech service's https:// URL goes
// through startTls, a CONNECT proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port>) to an
// HTTPS server with a self-signed certificate for api.voicerss.org, kept in
// target/api.voicerss.org.p12 (password "secret"), which the app's JVM must trust (tls does).
// Run: java -cp target/classes services.Serve [port]   (from the project root; default port 8080,
// the CONNECT proxy on the next one)
package services;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Serve {
  /** Serves and trusts the stand-in's certificate. */
  public static SSLContext tls;

  public static HttpServer start(int port, SpeechServer speech, PlaceServer places) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", speech);
    server.createContext("/v1/public/yql", places);
    server.start();
    return server;
  }

  /** The CONNECT proxy to the HTTPS speech stand-in; closing it stops both. */
  public static ServerSocket startTls(int port, SpeechServer speech) throws Exception {
    if (tls == null)
      tls = certificate("api.voicerss.org");
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", speech);
    https.start();
    ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (!proxy.isClosed()) {
        try {
          Socket client = proxy.accept();
          InputStream in = client.getInputStream();
          for (int n = 0, c; n < 4 && (c = in.read()) != -1; )   // the CONNECT request, to its blank line
            n = (c == (n % 2 == 0 ? '\r' : '\n')) ? n + 1 : 0;
          Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
          pipe(in, server.getOutputStream());
          pipe(server.getInputStream(), client.getOutputStream());
        } catch (IOException e) {
        }
      }
      https.stop(0);
    });
    accept.setDaemon(true);
    accept.start();
    return proxy;
  }

  static void pipe(InputStream in, OutputStream out) {
    Thread copy = new Thread(() -> {
      byte[] buffer = new byte[8192];
      try {
        for (int n; (n = in.read(buffer)) != -1; out.flush())
          out.write(buffer, 0, n);
        out.close();
      } catch (IOException e) {
      }
    });
    copy.setDaemon(true);
    copy.start();
  }

  /** A key store with a self-signed certificate for host, made by keytool on first use. */
  static SSLContext certificate(String host) throws Exception {
    File store = new File("target", host + ".p12");
    if (!store.exists())
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
          "-storetype", "PKCS12", "-storepass", "secret", "-alias", host, "-keyalg", "EC", "-dname", "CN=" + host,
          "-ext", "SAN=dns:" + host, "-validity", "3650").inheritIO().start().waitFor();
    KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(store)) {
      keys.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keyManagers.init(keys, "secret".toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    trustManagers.init(keys);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    start(port, new SpeechServer(), new PlaceServer("stubs/services/cities.txt"));
    startTls(port + 1, new SpeechServer());
    System.out.println("Speech and place stand-ins on 127.0.0.1:" + port + ", the HTTPS speech stand-in's CONNECT proxy on " + (port + 1));
  }
}
