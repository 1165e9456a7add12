package pt.pridaria.avisos;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what Android does before the app starts, and a feed server on
 * 127.0.0.1 that stands in for the weather service's server.
 */
public final class AndroidHost {
    private static HttpServer server;
    private static volatile byte[] feed;

    private AndroidHost() {
    }

    /** Creates the manifest's content providers (WorkManager's start-up), as Android does for a new process. */
    public static void startProviders() {
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "pt.pridaria.avisos.androidx-startup");
    }

    /** Serves json as the warnings feed and points the app at it; null makes the server answer 404. */
    public static synchronized void serveFeed(String json) throws Exception {
        feed = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/public-data/warnings/warnings_www.json", exchange -> {
                byte[] body = feed;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            System.setProperty("ipma.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
    }

    /** A feed as the weather service writes it, updated at updated (ms), with the given warnings. */
    public static String feed(long updated, String... warnings) {
        return "{\"dataAtualiza\": \"" + utc(updated) + "\", \"data\": [" + String.join(",", warnings) + "]}";
    }

    /** One warning of the feed; start and end in ms. */
    public static String warning(String area, String type, String level, long start, long end) {
        return "{\"idAreaAviso\": \"" + area + "\", \"text\": \"" + type + " " + level + "\", \"awarenessTypeName\": \"" + type
                + "\", \"awarenessLevelID\": \"" + level + "\", \"startTime\": \"" + utc(start) + "\", \"endTime\": \"" + utc(end) + "\"}";
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Runs the main looper (and its clock) until activity starts another one; that intent. */
    public static Intent awaitStartedActivity(Activity activity, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return next;
    }
}
