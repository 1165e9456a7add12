package pt.pridaria.avisos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.gisgeo.core.gggoogmaps.GGGoogMapFragment;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.pridaria.avisos.server.IPMA_API_v2;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;
import pt.pridaria.avisos.utils.MyApplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what Android does before the app starts, and a feed server on
 * 127.0.0.1 that stands in for the weather service's server.
 */
public final class AndroidHost {
    public static final long HOUR = 3600000L;

    private static HttpServer server;
    private static volatile byte[] feed;

    private AndroidHost() {
    }

    /**
     * Creates the manifest's content providers (WorkManager's start-up), as Android does for a new
     * process; the start-up's and WorkManager's instances of the last process, kept in statics
     * here, are dropped first.
     */
    public static void startProviders() throws ReflectiveOperationException {
        for (Field lastInstance : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            lastInstance.setAccessible(true);
            lastInstance.set(null, null);
        }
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

    /**
     * Serves json and runs the app's own sync of it, after building the area table as the start
     * does on a first run; the sync's result.
     */
    public static GGAsyncTaskResult sync(String json) throws Exception {
        serveFeed(json);
        Context app = RuntimeEnvironment.getApplication();
        if (AppMyUtils.getLastVersion(app) != 10) {
            LocalDB db = new LocalDB(app, 2);
            MyApplication.generateAuxDataInDB(db.getDB());
            db.close();
        }
        GGAsyncTaskResult[] result = new GGAsyncTaskResult[1];
        new IPMA_API_v2(new GGAsyncTaskListener_v2() {
            @Override
            public void onFinishedTask(GGAsyncTaskResult r) {
                result[0] = r;
            }

            @Override
            public void updateMessage(String message) {
            }
        }, app).axecuteAsync(IPMA_API_v2.ACTION_SYNC);
        await(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper (and its clock) until condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("condition not reached", runLooperUntil(condition, Duration.ofSeconds(20)));
    }

    private static boolean runLooperUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        boolean reached;
        while (!(reached = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return reached;
    }

    /** The map stand-in of an activity's map fragment. */
    public static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        fragment(activity).onMapReadyCallback(m -> map[0] = m);
        return map[0];
    }

    public static GGGoogMapFragment fragment(FragmentActivity activity) {
        return (GGGoogMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /** The fill colour that the map shows for the area's polygon of that zone. */
    public static int fillColor(FragmentActivity activity, String area, String zone) {
        for (GeoJsonFeature feature : map(activity).getLayers().get(0).getFeatures()) {
            if (feature.getProperty("id").equals(area) && feature.getProperty("zona").equals(zone))
                return feature.getPolygonStyle().getFillColor();
        }
        throw new AssertionError("no polygon " + area + " " + zone);
    }

    /** The weights of a timeline row's cells added up: the hours that the row spans. */
    public static float hours(LinearLayout row) {
        float hours = 0;
        for (int i = 0; i < row.getChildCount(); i++)
            hours += ((LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams()).weight;
        return hours;
    }

    /** Taps the map's view where the map shows the point. */
    public static void tapMap(FragmentActivity activity, double lat, double lon) {
        View view = ((ViewGroup) fragment(activity).getView()).getChildAt(0);
        LatLngBounds b = map(activity).getVisibleBounds();
        float x = (float) ((lon - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * view.getWidth());
        float y = (float) ((b.northeast.latitude - lat) / (b.northeast.latitude - b.southwest.latitude) * view.getHeight());
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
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

    /** Runs the main looper (and its clock) until activity starts another one; that intent, or null after timeout. */
    public static Intent awaitStartedActivity(Activity activity, Duration timeout) throws InterruptedException {
        Intent[] next = new Intent[1];
        runLooperUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeout);
        return next[0];
    }
}
