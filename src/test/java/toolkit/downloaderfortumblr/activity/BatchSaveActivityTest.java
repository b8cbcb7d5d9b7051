/*
 * Drives the batch-save screen without a real page: report() hands the WebChromeClient what the
 * page's script would pass to alert(), and touches use a faked hit test. Each test then follows
 * the result to the views, dialogs and intents the activity produces. Download requests are read
 * as AutoDownloadService intents through their Download_Url, Download_Id and itsVideo extras. Post
 * links are checked against a loopback TestSupport.Server, with waitFor covering the background
 * fetch.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.TestSupport;
import toolkit.downloaderfortumblr.service.AutoDownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchSaveActivityTest {

    /**
     * The page loaded when the screen opens, and again after logout.
     */
    private static final String LOGIN = "https://www.tumblr.com/login";
    private final Application app = RuntimeEnvironment.getApplication();

    private BatchSaveActivity open() {
        return Robolectric.buildActivity(BatchSaveActivity.class).setup().get();
    }

    /** What the page's script sends with alert(). */
    private static void report(BatchSaveActivity batch, String message) {
        WebView web = (WebView) batch.findViewById(R.id.WVBatch);
        // Calls the client the activity installed, as an alert from the page would. The JsResult's
        // listener does nothing, so the activity confirming or cancelling it has no effect.
        shadowOf(web).getWebChromeClient().onJsAlert(web, LOGIN, message, new JsResult(result -> { }));
    }

    /**
     * Builds {"images":[{"imagePath":"u1"},{"imagePath":"u2"}]}. URLs are inserted unescaped, so
     * they must contain no quotes.
     */
    private static String images(String... urls) {
        StringBuilder json = new StringBuilder("{\"images\":[");
        for (int i = 0; i < urls.length; i++) json.append(i == 0 ? "" : ",").append("{\"imagePath\":\"").append(urls[i]).append("\"}");
        return json.append("]}").toString();
    }

    @Test
    public void reportedImagesAreCountedAndDownloadedFromTheList() {
        BatchSaveActivity batch = open();
        assertEquals(LOGIN, shadowOf((WebView) batch.findViewById(R.id.WVBatch)).getLastLoadedUrl());
        // Four paths with 1.jpg twice; a count of 3 shows that duplicates are dropped.
        report(batch, images("https://m.example/1.jpg", "https://m.example/2.png", "https://m.example/1.jpg", "https://m.example/3.gif"));
        assertEquals("3", ((TextView) batch.findViewById(R.id.TVImageCount)).getText().toString());

        batch.findViewById(R.id.FLImageList).performClick();
        // Robolectric only records the started activity, so the list screen is then built by hand
        // from that very intent.
        Intent list = shadowOf(batch).getNextStartedActivity();
        assertEquals(DetectImageListActivity.class.getName(), list.getComponent().getClassName());
        DetectImageListActivity detected = Robolectric.buildActivity(DetectImageListActivity.class, list).setup().get();
        RecyclerView grid = (RecyclerView) detected.findViewById(R.id.RVImageList);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, detected.findViewById(R.id.TVEmpty).getVisibility());

        // With nothing selected, Download only shows this toast, and the text must match exactly.
        detected.findViewById(R.id.FLDownload).performClick();
        assertEquals("Select atLeast one item to download", ShadowToast.getTextOfLatestToast());
        // Positions 0 and 2 are 1.jpg and 3.gif. Idling lets the selection marks redraw before one
        // is checked.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.IVSelected).getVisibility());
        detected.findViewById(R.id.FLDownload).performClick();
        // The order follows the list and the ids must differ. Defaulting itsVideo to true makes a
        // missing extra fail, and a .gif counts as an image.
        List<Intent> downloads = TestSupport.startedServices(AutoDownloadService.class);
        assertEquals(2, downloads.size());
        assertEquals("https://m.example/1.jpg", downloads.get(0).getStringExtra("Download_Url"));
        assertEquals("https://m.example/3.gif", downloads.get(1).getStringExtra("Download_Url"));
        assertNotEquals(downloads.get(0).getIntExtra("Download_Id", 0), downloads.get(1).getIntExtra("Download_Id", 0));
        assertFalse(downloads.get(1).getBooleanExtra("itsVideo", true));
    }

    @Test
    public void emptyListSaysSo() {
        open();
        // With no images reported, the list opened with a bare intent shows the empty message.
        DetectImageListActivity detected = Robolectric.buildActivity(DetectImageListActivity.class).setup().get();
        assertEquals(View.VISIBLE, detected.findViewById(R.id.TVEmpty).getVisibility());
    }

    @Test
    public void tappedImageIsSavedAfterAsking() {
        BatchSaveActivity batch = open();
        WebView web = (WebView) batch.findViewById(R.id.WVBatch);
        // The hit test reports an image under the finger. A down and an up two pixels and 10 ms
        // apart count as a tap, which asks whether to save.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://m.example/photo.JPG"));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 52, 51, 0));
        // Confirming starts the download; the upper-case .JPG still counts as an image, so
        // itsVideo is false.
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        Intent download = TestSupport.startedServices(AutoDownloadService.class).get(0);
        assertEquals("https://m.example/photo.JPG", download.getStringExtra("Download_Url"));
        assertFalse(download.getBooleanExtra("itsVideo", true));
    }

    @Test
    public void videoLinkOpensTheDialogWhoseChoicesDoWhatTheySay() {
        BatchSaveActivity batch = open();
        String link = "https://vt.example/video_file/t:abc";
        View dialog = batch.findViewById(R.id.LLVideoDialogMain);
        // Each report reopens the video dialog, so each of the three choices is tried on a fresh
        // dialog.
        report(batch, link);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        batch.findViewById(R.id.TVVWatch).performClick();
        Intent watch = shadowOf(batch).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(link, watch.getStringExtra("Video_Url"));

        report(batch, link);
        batch.findViewById(R.id.TVVDownload).performClick();
        Intent download = TestSupport.startedServices(AutoDownloadService.class).get(0);
        // Download appends ".mp4" to the reported link and marks the request as a video.
        assertEquals(link + ".mp4", download.getStringExtra("Download_Url"));
        assertTrue(download.getBooleanExtra("itsVideo", false));

        report(batch, link);
        batch.findViewById(R.id.TVVCancle).performClick();
        // The dialog only reaches GONE after main-looper time has passed, so 200 ms are run before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, dialog.getVisibility());
        assertTrue(TestSupport.startedServices(AutoDownloadService.class).isEmpty());
    }

    @Test
    public void postLinkVideoIsFoundOnItsPageOrReportedMissing() throws Exception {
        TestSupport.Server server = new TestSupport.Server();
        server.put("/p/video", "<html><head><meta property=\"og:video\" content=\"https://v.example/clip.mp4\"></head></html>");
        server.put("/p/photo", "<html><head></head></html>");
        BatchSaveActivity batch = open();
        // With this suffix the link is handled as a post page to fetch. The server ignores the
        // query, so /p/video is served, and its og:video address is what the player gets.
        report(batch, server.url("/p/video") + "?https://instagram.com/p/");
        batch.findViewById(R.id.TVVWatch).performClick();
        // The page is fetched off the main thread, so the test polls until the player intent
        // appears.
        TestSupport.waitFor(() -> shadowOf(batch).peekNextStartedActivity() != null);
        assertEquals("https://v.example/clip.mp4", shadowOf(batch).getNextStartedActivity().getStringExtra("Video_Url"));

        // a page with no video, and a page that can't be fetched, for both choices
        for (String page : new String[]{"/p/photo", "/p/gone"}) {
            for (int choice : new int[]{R.id.TVVWatch, R.id.TVVDownload}) {
                // Cleared each round so a toast left from the previous round can't satisfy the
                // wait.
                ShadowToast.reset();
                report(batch, server.url(page) + "?https://instagram.com/p/");
                batch.findViewById(choice).performClick();
                TestSupport.waitFor(() -> "Video not found".equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(null, shadowOf(batch).getNextStartedActivity());
                assertTrue(TestSupport.startedServices(AutoDownloadService.class).isEmpty());
            }
        }
        server.stop();
    }

    @Test
    public void logoutClearsCookiesAndReloadsTheLoginPage() {
        BatchSaveActivity batch = open();
        // A cookie and a later page load make the logout observable: after confirming, no cookies
        // remain and the login page is the last one loaded.
        CookieManager.getInstance().setCookie("https://www.tumblr.com", "session=1");
        ((WebView) batch.findViewById(R.id.WVBatch)).loadUrl("https://www.tumblr.com/dashboard");
        batch.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(LOGIN, shadowOf((WebView) batch.findViewById(R.id.WVBatch)).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheDialogThenWalksHistoryThenLeaves() {
        BatchSaveActivity batch = open();
        WebView web = (WebView) batch.findViewById(R.id.WVBatch);
        // This link opens the video dialog, which the first back press must close without going
        // back in history.
        report(batch, "https://instagram.com/p/xyz");
        shadowOf(web).setCanGoBack(true);
        batch.onBackPressed();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, batch.findViewById(R.id.LLVideoDialogMain).getVisibility());
        batch.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no history left, back finishes the activity.
        batch.onBackPressed();
        assertTrue(batch.isFinishing());
    }

    @Test
    public void imageFilesAreKnownByTheirExtensionInAnyCase() {
        // The match is on the extension in any case, so a name with no dot is not an image.
        assertTrue(BatchSaveActivity.isImageFile(app, "a.JPG"));
        assertTrue(BatchSaveActivity.isImageFile(app, "x/y.png"));
        assertFalse(BatchSaveActivity.isImageFile(app, "clip.mp4"));
        assertFalse(BatchSaveActivity.isImageFile(app, "noextension"));
    }
}
