// Starts the two web-service stand-ins (SpeechServer, PlaceServer) on one loopback port: the app
// keeps its fixed URLs and reaches both through the JVM proxy settings
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Run: java -cp target/classes services.Serve [port]   (from the project root; default port 8080)
package services;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Serve {
  public static HttpServer start(int port, SpeechServer speech, PlaceServer places) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", speech);
    server.createContext("/v1/public/yql", places);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    start(port, new SpeechServer(), new PlaceServer("stubs/services/cities.txt"));
    System.out.println("Speech and place stand-ins on 127.0.0.1:" + port);
  }
}
