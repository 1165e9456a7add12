/*
 * main puts the feed path (the first argument or the stub file) in a system property and runs this
 * class under JUnitCore, so Robolectric sets up the app's environment. It prints any failure
 * traces and exits with 0 on success and 1 otherwise. launch serves that file, builds the start-up
 * providers and starts the launcher activity. It then waits up to 30 s for the next screen and
 * prints the texts of whichever screen is last in front.
 */
package pt.pridaria.avisos;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: serves a feed file on 127.0.0.1, launches the manifest's
 * launcher activity, lets it open the next screen and prints the texts that screen shows.
 * Run with `mvn -Prun test [-Dfeed=FILE]`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    public static void main(String[] args) {
        // The path goes through a system property because JUnitCore builds the test class itself
        // and cannot pass it arguments.
        System.setProperty("launch.feed", args.length > 0 ? args[0] : "stubs/feed/warnings_www.json");
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Serving the feed first also sets the server URL property before any app code starts.
        AndroidHost.serveFeed(new String(Files.readAllBytes(Paths.get(System.getProperty("launch.feed"))), StandardCharsets.UTF_8));
        AndroidHost.startProviders();

        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is resolved from the manifest as Android would resolve it, and
        // activityClass loads its component.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next = AndroidHost.awaitStartedActivity(start, Duration.ofSeconds(30));
        // When no screen starts within 30 s, the launcher's own texts are printed instead, such as
        // an error panel.
        if (next == null) {
            System.out.println("== " + start.getClass().getSimpleName());
            printTexts(start.getWindow().getDecorView());
            return;
        }

        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Idling runs the work the new screen posted, so its texts are filled before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    /**
     * Loads the class named by the intent's component. A class that is not an Activity fails with
     * ClassCastException.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /**
     * Prints the non-empty text of each shown TextView in depth-first order. A hidden view's
     * subtree is skipped as a whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
