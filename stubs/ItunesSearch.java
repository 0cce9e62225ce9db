// Stands in for the iTunes Search API at itunes.apple.com (port 443, HTTPS): /search and the
// artwork images its results point at.
package stubs;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Searches a catalogue file (lines "trackId | collectionId | artist | track | album | genre |
 * colour | countries", path in stubs.catalogue) and draws each item's artwork as a PNG of the
 * asked size filled with its colour. TLS uses the keystore made at build time (stubs.keystore,
 * password changeit).
 */
public final class ItunesSearch {

    private static final String BASE = "https://itunes.apple.com";
    private static final Pattern ART = Pattern.compile("/art/(\\d+)/(\\d+)x(\\d+)[^/]*\\.png");
    private static final String PASSWORD = "changeit";

    private final HttpsServer mServer;
    private final List<String[]> mCatalogue = new ArrayList<>();
    private final Map<String, Color> mColours = new HashMap<>();

    private ItunesSearch(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.catalogue", "stubs/catalogue.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                final String[] row = line.split("\\s*\\|\\s*");
                mCatalogue.add(row);
                mColours.put(row[0], Color.decode(row[6]));
                mColours.put(row[1], Color.decode(row[6]));
            }
        }
        mServer = HttpsServer.create(new InetSocketAddress(port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext("/search", this::search);
        mServer.createContext("/art/", this::art);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the search on the port (0: any free port). */
    public static ItunesSearch start(int port) throws IOException {
        return new ItunesSearch(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Lower-case words of letters and digits; apostrophes are dropped as the app drops them. */
    private static List<String> words(String text) {
        final List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).replaceAll("['`]", "").split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Items of the entity ("song" or "album") whose artist and track (or album) hold every word of the term. */
    List<Map<String, Object>> find(String term, String entity, String country, int limit) {
        final boolean album = "album".equals(entity);
        final List<String> wanted = words(term);
        final List<Map<String, Object>> results = new ArrayList<>();
        final List<String> albumsSeen = new ArrayList<>();
        for (String[] row : mCatalogue) {
            final List<String> have = words(row[2] + " " + (album ? row[4] : row[3]));
            final boolean sold = "*".equals(row[7]) || Arrays.asList(row[7].split(",")).contains(country);
            // Results keep catalogue order, unlike the iTunes search, which ranks them by
            // relevance, and a row matches only if every word of the term appears among its words.
            if (results.size() >= limit || wanted.isEmpty() || !have.containsAll(wanted) || !sold
                    || (album && albumsSeen.contains(row[1]))) {
                continue;
            }
            albumsSeen.add(row[1]);
            final String id = album ? row[1] : row[0];
            final Map<String, Object> item = new LinkedHashMap<>();
            // Each item carries only these fields, unlike the iTunes results, which also hold
            // prices, release dates, track times and more.
            item.put("wrapperType", album ? "collection" : "track");
            if (!album) {
                item.put("kind", "song");
                item.put("trackId", Integer.parseInt(row[0]));
            }
            // The artist id is derived from the name's hash, so it stays the same for each row of
            // an artist but is not the id the iTunes search gives.
            item.put("artistId", Math.abs(row[2].hashCode() % 1_000_000));
            item.put("collectionId", Integer.parseInt(row[1]));
            item.put("artistName", row[2]);
            item.put("collectionName", row[4]);
            if (!album) {
                item.put("trackName", row[3]);
                item.put("trackViewUrl", BASE + "/" + country + "/album/" + row[1] + "?i=" + row[0]);
            }
            item.put("collectionViewUrl", BASE + "/" + country + "/album/" + row[1]);
            for (int size : new int[]{30, 60, 100}) {
                item.put("artworkUrl" + size, BASE + "/art/" + id + "/" + size + "x" + size + "bb.png");
            }
            item.put("primaryGenreName", row[5]);
            results.add(item);
        }
        return results;
    }

    private void search(HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        final List<Map<String, Object>> results = find(query.getOrDefault("term", ""),
                query.getOrDefault("entity", "song"),
                query.getOrDefault("country", "us").toLowerCase(Locale.ROOT),
                Math.min(200, Integer.parseInt(query.getOrDefault("limit", "50"))));
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("resultCount", results.size());
        answer.put("results", results);
        send(exchange, "text/javascript; charset=utf-8", new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void art(HttpExchange exchange) throws IOException {
        final Matcher matcher = ART.matcher(exchange.getRequestURI().getPath());
        final Color colour = matcher.matches() ? mColours.get(matcher.group(1)) : null;
        if (colour == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final int width = Math.max(1, Math.min(2048, Integer.parseInt(matcher.group(2))));
        final int height = Math.max(1, Math.min(2048, Integer.parseInt(matcher.group(3))));
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
