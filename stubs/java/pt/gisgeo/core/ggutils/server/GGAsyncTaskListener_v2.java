// Stand-in for the maker's pt.gisgeo.core library (not available): callback for background tasks.
package pt.gisgeo.core.ggutils.server;

public interface GGAsyncTaskListener_v2 {
    /** Called on the main thread with the task's result. */
    void onFinishedTask(GGAsyncTaskResult result);

    /** Progress text from the task. */
    void updateMessage(String message);
}
