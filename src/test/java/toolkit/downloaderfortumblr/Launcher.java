/*
 * Keeps one ServiceController per service class in running, so a service asked for again gets
 * another startCommand on the same instance. start launches the activity named by the launch
 * intent and passes every recorded service start to runServices. Given a link, it builds a second
 * activity from a share intent and runs the services again. It then prints the visible text of the
 * screen that received the share.
 */
package toolkit.downloaderfortumblr;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, not a test (surefire runs it only when asked by name, see README):
 * Robolectric loads the manifest; this starts the launcher activity through the launch intent and
 * the services the app asks for, as Android would, then, given -Dlink, shares that link to the
 * running app, lets it run and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Keyed by service class name; it is filled by the first runServices call and reused by the
     * second.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(home, launch).setup().get();
        System.out.println("Started " + launch.getComponent().getShortClassName());
        runServices(app);
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            // the user shares a link to the running app
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link).setComponent(launch.getComponent());
            // shown is replaced, so the printed screen is the instance that received the share.
            shown = Robolectric.buildActivity(home, share).setup().get();
            System.out.println("Shared " + link);
            runServices(app);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Home screen:");
        print(shown.getWindow().getDecorView(), "  ");
    }

    /**
     * Starts the services the app asked for as Android would, one instance of each, and lets the
     * app run a while.
     */
    @SuppressWarnings("unchecked")
    private void runServices(Application app) throws Exception {
        // Three rounds, so that starts recorded during one round's pause are handled in the next.
        for (int round = 0; round < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Skips intents without an explicit component, because the class to build comes
                // from the component name.
                if (intent.getComponent() == null) continue;
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                }
                // Every intent is delivered with start id 1, including intents for an instance
                // that already exists.
                running.get(name).withIntent(intent).startCommand(0, 1);
                System.out.println("Started service " + intent.getComponent().getShortClassName());
            }
            // The sleep gives background threads real time to work; then the main looper is
            // advanced one second so posted and delayed messages run.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Skips a hidden view together with its whole subtree. Every visible TextView with text,
     * subclasses such as buttons included, prints in tree order at the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
