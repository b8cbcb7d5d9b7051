/*
 * Checks the buttons on the first card of HomeActivity's list. Each test inserts one post whose
 * media URL is on the local server, builds the activity, and clicks a view inside the card at
 * adapter position 0. Results come from toasts, started activities, dialogs, the server's hit
 * counts and the files under StorageManager's main directory. setUp grants storage permission
 * before any activity exists, so downloads can write there.
 */
package toolkit.downloaderfortumblr;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.activity.VideoPlayerActivity;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post card's buttons, on a post whose media the local server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class PostCardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private HomeActivity home;
    private Post post;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.forgetFileProviderRoots();
        server = new TestSupport.Server();
        // Zero-filled bodies of 3000 and 5000 bytes, so a saved file's length shows it was written
        // whole.
        server.pages.put("/media/photo.jpg", new byte[3000]);
        server.pages.put("/media/clip.mp4", new byte[5000]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String media, boolean video) {
        post = HomeActivityTest.post(server.url(media), video);
        new PostDatabase(app).insertPost(post);
        // The post is stored before the activity is built, so it is the only row and sits at
        // position 0.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void tap(int id) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.RVDataList);
        // Needs the card at position 0 to be bound, which holds once setup() has laid the list
        // out.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(id).performClick();
    }

    private File saved(String name) {
        return new File(new StorageManager(app).getMainDirectory(), name);
    }

    private Intent waitForActivity() {
        // A one-element array carries the intent out of the lambda; each poll also takes a start
        // off the queue.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void downloadSavesTheFileOnce() {
        open("/media/photo.jpg", false);
        tap(R.id.FLDownload);
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLPDialogMain).getVisibility());
        TestSupport.waitFor(() -> "Download Complate".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3000, saved("photo.jpg").length());
        assertEquals(saved("photo.jpg").getPath(), new PostDatabase(app).getPaths().get(0).getPath());
        TestSupport.waitFor(() -> home.findViewById(R.id.LLPDialogMain).getVisibility() == View.GONE);

        // Hit count before the second tap; an equal count afterwards shows the recorded file is
        // not fetched again.
        int fetched = server.count("/media/photo.jpg");
        tap(R.id.FLDownload);
        assertEquals("This file is already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.LLPDialogMain).getVisibility());
        assertEquals(fetched, server.count("/media/photo.jpg"));
    }

    @Test
    public void downloadResumesAPartialFileAndSaysWhenItFails() throws Exception {
        // ranges lets the server answer partial requests. With 1000 bytes already on disk the
        // finished file must be 3000 bytes, not the 4000 that appending the whole body would give.
        server.ranges = true;
        try (java.io.OutputStream out = new java.io.FileOutputStream(saved("photo.jpg"))) {
            out.write(new byte[1000]);
        }
        open("/media/photo.jpg", false);
        tap(R.id.FLDownload);
        TestSupport.waitFor(() -> "Download Complate".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3000, saved("photo.jpg").length());

        // Removing both the body and the recorded path makes the next tap download again and fail,
        // and no path row is added.
        server.pages.remove("/media/photo.jpg");
        new PostDatabase(app).deletePath(saved("photo.jpg").getPath());
        tap(R.id.FLDownload);
        TestSupport.waitFor(() -> "Download Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new PostDatabase(app).getPaths().isEmpty());
    }

    @Test
    public void downloadGoesIntoTheChosenDocumentTree() throws Exception {
        File device = new File(app.getCacheDir(), "device");
        // The provider maps document trees onto files under device, so the result can be read back
        // as a plain File.
        TestDocumentsProvider.install(device);
        new StorageManager(app).setMainDirectory("content://" + TestDocumentsProvider.AUTHORITY + "/tree/primary%3ADownload");
        new StorageManager(app).setMdSelected(true);
        open("/media/photo.jpg", false);
        tap(R.id.FLDownload);
        TestSupport.waitFor(() -> "Download Complate".equals(ShadowToast.getTextOfLatestToast()));
        // With a tree URI as main directory and the mode flag on, the app writes through the
        // provider and creates Tumblrsave_By_Toolkit inside the chosen Download tree. The path row
        // records that mode.
        assertEquals(3000, new File(device, "Download/Tumblrsave_By_Toolkit/photo.jpg").length());
        assertTrue(new PostDatabase(app).getPaths().get(0).getMdPermission());
    }

    @Test
    public void shareDownloadsFirstThenOffersTheFile() {
        open("/media/photo.jpg", false);
        tap(R.id.FLShare);
        Intent chooser = waitForActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("toolkit.downloaderfortumblr.provider", stream.getAuthority());
        assertEquals("image/*", send.getType());
        assertTrue(saved("photo.jpg").exists());

        // shared again, the saved file goes at once
        tap(R.id.FLShare);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void repostShowsTheNoticeUntilToldNeverAgain() {
        // checkActivities(true) makes Robolectric refuse starts that no activity resolves, which
        // is how the site's app appears missing.
        shadowOf(app).checkActivities(true);
        open("/media/photo.jpg", false);
        tap(R.id.FLRepost);
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.TVOk).performClick();
        TestSupport.waitFor(() -> "Tumblr is not installed on your phone to perform repost".equals(ShadowToast.getTextOfLatestToast()));
        // OK closes the notice even though the repost then fails.
        assertFalse(notice.isShowing());

        // with the site's app present
        shadowOf(app).checkActivities(false);
        tap(R.id.FLRepost);
        notice = ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.CBNagain)).setChecked(true);
        notice.findViewById(R.id.TVOk).performClick();
        Intent repost = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tumblr", repost.getPackage());
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        // The caption is put on the clipboard alongside the send intent.
        assertEquals(post.getCaption(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        // told never again: the next repost goes straight to the app
        tap(R.id.FLRepost);
        assertTrue(ShadowDialog.getLatestDialog() == notice);
        assertEquals("com.tumblr", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void posterOpensThePostInTheApp() {
        open("/media/photo.jpg", false);
        tap(R.id.FLProfile_Pic);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.tumblr", view.getPackage());
        // Both the profile picture and the username open the post URL itself in the com.tumblr
        // package.
        assertEquals(post.getPostUrl(), view.getDataString());
        tap(R.id.FLUsername);
        assertEquals(post.getPostUrl(), shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app).checkActivities(true);
        tap(R.id.FLProfile_Pic);
        assertEquals("Tumblr is not installed on your phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoTapAsksThenPlaysSavedOrRemote() {
        open("/media/clip.mp4", true);
        // Video posts show a play icon on the card.
        assertEquals(View.VISIBLE, ((RecyclerView) home.findViewById(R.id.RVDataList)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.IVPlay).getVisibility());
        tap(R.id.IVDisplay_src);
        // Negative streams the remote URL with no From_Download extra. Positive, below, downloads
        // first and then plays the saved file.
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(post.getMediaUrl(), play.getStringExtra("Video_Url"));
        assertFalse(play.hasExtra("From_Download"));

        tap(R.id.IVDisplay_src);
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        play = waitForActivity();
        assertEquals(saved("clip.mp4").getPath(), play.getStringExtra("Video_Url"));
        assertTrue(play.getBooleanExtra("From_Download", false));

        // Once clip.mp4 is saved, a tap plays it at once with no dialog, and only one activity is
        // started.
        tap(R.id.IVDisplay_src);
        play = shadowOf(app).getNextStartedActivity();
        assertEquals(saved("clip.mp4").getPath(), play.getStringExtra("Video_Url"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
