// Stands in for the radio station at radio.example (port 80): the live streams /live and /prime
// and the playlist API /playlist.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Streams endless generated PCM WAV audio (16-bit mono 22050 Hz, at about real time after a short
 * burst) and answers the playlist from a rotation file (lines "artist | title | seconds", path in
 * the system property stubs.rotation). The rotation is taken to have started one hour before the
 * server did, so the playlist is full from the start: the song on air first, then those aired in
 * the last hour; playedSongId counts airings.
 */
public final class RadioStation {

    public static final int SAMPLE_RATE = 22050;
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;
    private static final int BURST_SECONDS = 3;
    private static final long HOUR_MILLIS = 3_600_000L;

    private final HttpServer mServer;
    private final List<String[]> mRotation = new ArrayList<>();
    private final long[] mStarts; // offsets of the songs in one rotation, last one = its length
    private final long mOnAirSince;

    private RadioStation(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.rotation", "stubs/rotation.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                mRotation.add(line.split("\\s*\\|\\s*"));
            }
        }
        mStarts = new long[mRotation.size() + 1];
        for (int i = 0; i < mRotation.size(); i++) {
            mStarts[i + 1] = mStarts[i] + Long.parseLong(mRotation.get(i)[2].trim()) * 1000L;
        }
        mOnAirSince = System.currentTimeMillis() - HOUR_MILLIS;
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.createContext("/live", exchange -> stream(exchange, 440));
        mServer.createContext("/prime", exchange -> stream(exchange, 660));
        mServer.createContext("/playlist", this::playlist);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts a station on the port (0: any free port). */
    public static RadioStation start(int port) throws IOException {
        return new RadioStation(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The playlist at the given time: newest first. */
    List<Map<String, Object>> playlistAt(long now) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final int n = mRotation.size();
        final long cycle = mStarts[n];
        final List<Map<String, Object>> items = new ArrayList<>();
        long airing = ((now - mOnAirSince) / cycle) * n;
        while (start(airing + 1, cycle) <= now) {
            airing++;
        }
        for (; airing >= 0 && start(airing + 1, cycle) > now - HOUR_MILLIS; airing--) {
            final String[] row = mRotation.get((int) (airing % n));
            final Map<String, Object> song = new LinkedHashMap<>();
            song.put("artist", row[0]);
            song.put("title", row[1]);
            final Map<String, Object> item = new LinkedHashMap<>();
            item.put("playedSongId", airing + 1);
            item.put("timestamp", format.format(new Date(start(airing, cycle))));
            item.put("song", song);
            items.add(item);
        }
        return items;
    }

    private long start(long airing, long cycle) {
        final int n = mRotation.size();
        return mOnAirSince + (airing / n) * cycle + mStarts[(int) (airing % n)];
    }

    private void playlist(HttpExchange exchange) throws IOException {
        final byte[] body = new Gson().toJson(playlistAt(System.currentTimeMillis())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV header claiming the longest data chunk, then a tone stepping through a scale each second. */
    private static void stream(HttpExchange exchange, double baseHz) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        final long begin = System.nanoTime();
        final double[] steps = {1, 9 / 8.0, 5 / 4.0, 4 / 3.0, 3 / 2.0, 4 / 3.0, 5 / 4.0, 9 / 8.0};
        final byte[] chunk = new byte[BYTES_PER_SECOND / 10];
        long samples = 0;
        double phase = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            while (true) {
                for (int i = 0; i < chunk.length; i += 2, samples++) {
                    phase += 2 * Math.PI * baseHz * steps[(int) (samples / SAMPLE_RATE % steps.length)] / SAMPLE_RATE;
                    final int value = (int) (Math.sin(phase) * 6000);
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                final long aheadMillis = samples * 1000 / SAMPLE_RATE - BURST_SECONDS * 1000L
                        - (System.nanoTime() - begin) / 1_000_000;
                if (aheadMillis > 0) {
                    Thread.sleep(aheadMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    private static byte[] wavHeader() {
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(BYTES_PER_SECOND)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        return header.array();
    }
}
