// Stand-in for Yahoo's YQL place search (http://query.yahooapis.com/v1/public/yql, table
// geo.places), which can't be reached here. It answers PrefsGoodMorningActivity's
// q=select*from geo.places where text="…"&format=xml with one <place> (woeid, name, admin1,
// country) for each city in its list (cities.txt: woeid|name|admin1|country) whose name starts
// with the text, ignoring case. The app reaches it through the JVM proxy settings; Serve starts it.
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceServer implements HttpHandler {
  private final List<String> cities;

  public PlaceServer(String citiesFile) throws IOException {
    cities = Files.readAllLines(Paths.get(citiesFile), StandardCharsets.UTF_8);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String q = SpeechServer.query(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "");
    Matcher m = Pattern.compile("text=\"([^\"]*)\"").matcher(q);
    String text = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><query><results>");
    for (String line : cities) {
      String[] f = line.split("\\|", -1);
      if (f.length == 4 && !text.isEmpty() && f[1].toLowerCase(Locale.ROOT).startsWith(text))
        xml.append("<place><woeid>").append(f[0]).append("</woeid><name>").append(f[1]).append("</name><admin1>")
            .append(f[2]).append("</admin1><country>").append(f[3]).append("</country></place>");
    }
    byte[] body = xml.append("</results></query>").toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
