// Stand-in for the maker's pt.gisgeo.core library (not available): runs a task off the main thread and reports back on it.
package pt.gisgeo.core.ggutils.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GGAsyncExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final GGAsyncTaskListener_v2 listener;

    public GGAsyncExecutor(GGAsyncTaskListener_v2 listener) {
        this.listener = listener;
    }

    /** The work itself; runs on the background thread. */
    protected abstract GGAsyncTaskResult backgroundTask(String... args);

    /** Runs backgroundTask(args) in the background; its result goes to the listener on the main thread. */
    public void axecuteAsync(String... args) {
        EXECUTOR.execute(() -> {
            GGAsyncTaskResult result;
            try {
                result = backgroundTask(args);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "backgroundTask failed", e);
                result = GGAsyncTaskResult.newErrorResponse(0, String.valueOf(e.getMessage()));
            }
            if (result == null)
                result = GGAsyncTaskResult.newErrorResponse(0, "no result");
            if (listener != null) {
                final GGAsyncTaskResult finalResult = result;
                new Handler(Looper.getMainLooper()).post(() -> listener.onFinishedTask(finalResult));
            }
        });
    }
}
