// Stand-in for Yahoo's YQL (http://query.yahooapis.com/v1/public/yql), which can't be reached here,
// for the cities of its list (cities.txt: woeid|name|admin1|country|temperature in Celsius|condition).
// Table geo.places: PrefsGoodMorningActivity's q=select*from geo.places where text="…"&format=xml
// gets one <place> (woeid, name, admin1, country) for each city whose name starts with the text,
// ignoring case. Table weather.forecast: GoodMorningReceiver's q=select * from weather.forecast
// where woeid=<woeid> and u='c' (or 'f') gets that city's <yweather:condition temp text>, the
// temperature converted to Fahrenheit for u='f'; an unknown woeid gets empty results.
// The app reaches it through the JVM proxy settings; Serve starts it.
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
    Matcher w = Pattern.compile("weather\\.forecast where woeid=(\\d+) and u='([cf])'").matcher(q);
    boolean weather = w.find();
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><query><results>");
    for (String line : cities) {
      String[] f = line.split("\\|", -1);
      if (f.length == 6 && weather && f[0].equals(w.group(1))) {
        int celsius = Integer.parseInt(f[4]);
        xml.append("<channel xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><item><yweather:condition temp=\"")
            .append(w.group(2).equals("c") ? celsius : Math.round(celsius * 9 / 5.0 + 32)).append("\" text=\"").append(f[5])
            .append("\"/></item></channel>");
      }
      if (f.length == 6 && !text.isEmpty() && f[1].toLowerCase(Locale.ROOT).startsWith(text))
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
