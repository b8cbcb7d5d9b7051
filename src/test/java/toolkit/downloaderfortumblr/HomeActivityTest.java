/*
 * Exercises HomeActivity under Robolectric. Each test launches it with the manifest launch intent,
 * a share intent or no intent, then checks layouts, toasts, started activities and services, and
 * PostDatabase rows. A started service is only recorded, so tests that need AutoService to run
 * build it with a ServiceController and hand it the recorded intents themselves. The static post
 * helper supplies rows for PostCardTest and PostDatabaseTest.
 */
package toolkit.downloaderfortumblr;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import toolkit.downloaderfortumblr.activity.BatchSaveActivity;
import toolkit.downloaderfortumblr.activity.DownloadsActivity;
import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.activity.HowToUseActivity;
import toolkit.downloaderfortumblr.activity.SettingActivity;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.service.AutoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() drives the activity through create, start and resume, so its handling of the intent
     * has already run when this returns.
     */
    private HomeActivity launch(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /**
     * Builds the post URL from media.hashCode(), so posts made from different media strings get
     * distinct post URLs unless the hashes collide. The image and gif flags are left unset.
     */
    public static Post post(String media, boolean video) {
        Post post = new Post();
        post.setUsername("alice");
        post.setPostUrl("https://alice.example/post/" + media.hashCode());
        post.setMediaUrl(media);
        post.setCaption("caption of " + media);
        post.setVideoFlag(video);
        return post;
    }

    private Intent nextStarted(HomeActivity home) {
        // Takes the next recorded start off this activity's queue, so consecutive calls see
        // successive starts.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void launchShowsEmptyLayoutAndStartsAutoService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = launch(launch);
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLNPost).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.LLPost).getVisibility());
        List<Intent> started = TestSupport.startedServices(AutoService.class);
        // With the auto setting off, launch gives exactly one AutoService start with no action;
        // the next test shows the other mode.
        assertEquals(1, started.size());
        assertNull(started.get(0).getAction());
    }

    @Test
    public void launchWithAutoSettingOnStartsTheAutoMode() {
        new StorageManager(app).setAutoServiceEnabled(true);
        HomeActivity home = launch(null);
        // Turning the setting on before launch makes the start carry the auto-download action and
        // shows the switch already checked.
        assertEquals("Start.auto.Download.Service", TestSupport.startedServices(AutoService.class).get(0).getAction());
        assertTrue(((SwitchButton) home.findViewById(R.id.SWStart_Service)).isChecked());
    }

    @Test
    public void sharedLinkIsFetchedWhileAutoServiceRuns() throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        // Built before the share arrives, because the activity only records a start and this
        // running instance does the fetch.
        ServiceController<AutoService> service = Robolectric.buildService(AutoService.class).create();
        String link = server.url("/post/9");
        server.put("/post/9", AutoServiceTest.page("{\"url\":\"" + link + "\",\"author\":\"carol\",\"image\":\"" + server.url("/a.jpg") + "\"}", ""));
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        assertEquals("Fetching Post..", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> new PostDatabase(app).getPosts().size() == 1);
        assertEquals("carol", new PostDatabase(app).getPosts().get(0).getUsername());
        service.destroy();
        server.stop();
    }

    @Test
    public void sharedTextThatIsNoLinkIsRefused() {
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there"));
        assertEquals("Invalid Url!", ShadowToast.getTextOfLatestToast());
        // The refused text never reaches the clipboard, which is where AutoService picks links up.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void switchStartsAndStopsTheForegroundAutoMode() {
        HomeActivity home = launch(null);
        // The returned list is dropped; the get(0) below relies on it holding the switch's request
        // rather than the launch's.
        TestSupport.startedServices(AutoService.class);
        SwitchButton serviceSwitch = (SwitchButton) home.findViewById(R.id.SWStart_Service);
        ServiceController<AutoService> service = Robolectric.buildService(AutoService.class).create();

        serviceSwitch.setChecked(true);
        Intent start = TestSupport.startedServices(AutoService.class).get(0);
        // Each switch change records a start that the test delivers by hand, with start ids 1 and
        // then 2.
        service.withIntent(start).startCommand(0, 1);
        assertEquals("Tumblrsave service started", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Going foreground uses notification id 1100 with an ongoing notification, and the setting
        // is saved as on.
        assertEquals(1100, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(new StorageManager(app).getAutoServiceEnabled());

        serviceSwitch.setChecked(false);
        service.withIntent(TestSupport.startedServices(AutoService.class).get(0)).startCommand(0, 2);
        // The off request clears the saved setting and takes the service out of the foreground.
        assertFalse(new StorageManager(app).getAutoServiceEnabled());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();
    }

    @Test
    public void swipingACardAwayDeletesThePost() {
        PostDatabase db = new PostDatabase(app);
        db.insertPost(post("http://media.example/one.jpg", false));
        db.insertPost(post("http://media.example/two.jpg", false));
        HomeActivity home = launch(null);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.RVDataList);
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLPost).getVisibility());

        // Two posts are swiped away one at a time, expecting counts 1 and then 0. expected is
        // copied into a final local because the lambda cannot capture the changing loop variable.
        for (int remaining = 1; remaining >= 0; remaining--) {
            swipe(list, list.getChildAt(0));
            final int expected = remaining;
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == expected);
            assertEquals(expected, db.getPosts().size());
        }
        // Removing the last post switches back to the no-post layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLNPost).getVisibility());
    }

    private static void swipe(RecyclerView list, View card) {
        // Fakes a drag to the right. It goes down a quarter of the width in, makes ten moves a
        // tenth of the width apart at 10 ms steps, and lifts a full width past the start. For a
        // 400 pixel list that is x=100, then 140, 180 up to 500, with the lift at 500. y sits 10
        // pixels below the card's top so every event lands on that card.
        float y = card.getTop() + 10, x = list.getWidth() / 4f;
        long t = 0;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            t += 10;
            list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x + step * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, t + 10, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
    }

    @Test
    public void clearHistoryAsksFirst() {
        new PostDatabase(app).insertPost(post("http://media.example/one.jpg", false));
        HomeActivity home = launch(null);
        home.findViewById(R.id.FLPDelete).performClick();
        // The negative button leaves the row in place; only the positive one below clears the
        // database and the adapter and brings back the no-post layout.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new PostDatabase(app).getPosts().size());

        home.findViewById(R.id.FLPDelete).performClick();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new PostDatabase(app).getPosts().size());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.RVDataList)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLNPost).getVisibility());
    }

    @Test
    public void homeLinksOpenTheirScreens() {
        HomeActivity home = launch(null);
        // Each row pairs a view id with the activity class its click must start; the casts undo
        // the Object array typing.
        Object[][] links = {{R.id.FLHelp, HowToUseActivity.class}, {R.id.FLSetting, SettingActivity.class},
                {R.id.FLDownload, DownloadsActivity.class}, {R.id.LLBrowseInsta, BatchSaveActivity.class}};
        for (Object[] link : links) {
            home.findViewById((Integer) link[0]).performClick();
            assertEquals(((Class<?>) link[1]).getName(), nextStarted(home).getComponent().getClassName());
        }
        home.findViewById(R.id.FLShare).performClick();
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a text intent whose text ends with id= and this package's name.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
    }

    @Test
    public void openTumblrLaunchesTheAppOrItsStorePage() {
        HomeActivity home = launch(null);
        home.findViewById(R.id.LLOpenInsta).performClick();
        // With no com.tumblr package present, this button opens the market details page.
        assertEquals("market://details?id=com.tumblr", nextStarted(home).getDataString());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.tumblr", "com.tumblr.Main");
        // Registering a launcher activity for com.tumblr in the shadow package manager makes it
        // resolvable, so the other button starts that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main.getComponent());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main.getComponent(), new android.content.IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        home.findViewById(R.id.IBOpenTumblr).performClick();
        assertEquals("com.tumblr", nextStarted(home).getPackage());
    }

    @Test
    public void refusedStoragePermissionOffersToAskAgain() {
        HomeActivity home = launch(null);
        // Launch asks for external storage write access. The denial is fed back with request code
        // 143, and the retry must reuse that code.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        home.onRequestPermissionsResult(143, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Waits until the refusal view showing Try again is attached, then checks its message.
        TestSupport.waitFor(() -> find(home.getWindow().getDecorView(), "Try again") != null);
        assertTrue(find(home.getWindow().getDecorView(), "Without storage access permission, app could not work properly") != null);
        shadowOf(home).getLastRequestedPermission();
        find(home.getWindow().getDecorView(), "Try again").performClick();
        assertEquals(143, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly,
     * returning null if none does. contentEquals compares against any CharSequence, styled text
     * included.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
