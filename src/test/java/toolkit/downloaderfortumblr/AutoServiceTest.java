/*
 * Drives AutoService end to end under Robolectric. Each test puts an HTML page on the local
 * TestSupport.Server, copies its URL to the clipboard, and waits until the service has fetched the
 * page and written rows into PostDatabase. The url, author, image and articleBody fields of the
 * page's ld+json block become the stored post. setUp creates the service before any clip is set,
 * and tearDown destroys it before stopping the server. Checks then read the database, the
 * HomeActivity list, or the AutoDownloadService starts that TestSupport records.
 */
package toolkit.downloaderfortumblr;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.service.AutoDownloadService;
import toolkit.downloaderfortumblr.service.AutoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Copying a post's link: AutoService reads the page from the local server and stores the post(s).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private ServiceController<AutoService> service;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        service = Robolectric.buildService(AutoService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Shared with HomeActivityTest. A null json drops the script element, giving a page with no
     * ld+json. head goes in verbatim after the icon link, which is where the og:image test puts
     * its meta tag. The icon href is the value getProfilePic must return.
     */
    public static String page(String json, String head) {
        return "<html><head><link rel=\"shortcut icon\" href=\"http://icon.example/i.png\">" + head
                + (json == null ? "" : "<script type=\"application/ld+json\">" + json + "</script>") + "</head><body></body></html>";
    }

    private String postPage(String path, String image, boolean withBody) {
        String url = server.url(path);
        return server.put(path, page("{\"url\":\"" + url + "\",\"author\":\"alice\",\"image\":" + image
                + (withBody ? ",\"articleBody\":\"a caption\"" : "") + "}", ""));
    }

    /**
     * Setting a new primary clip is the only trigger these tests give the service.
     */
    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private List<Post> posts() {
        return new PostDatabase(app).getPosts();
    }

    @Test
    public void copiedLinkIsSavedAndHomeListRefreshes() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String media = server.url("/media/photo.jpg");
        String link = postPage("/post/1", "\"" + media + "\"", true);
        copy(link);
        // The activity is built before the copy, so a count of 1 shows the list refreshes by
        // itself once the service stores the post.
        TestSupport.waitFor(() -> ((RecyclerView) home.findViewById(R.id.RVDataList)).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLPost).getVisibility());
        Post post = posts().get(0);
        assertEquals("alice", post.getUsername());
        assertEquals(media, post.getMediaUrl());
        assertEquals("a caption", post.getCaption());
        assertEquals("http://icon.example/i.png", post.getProfilePic());
        assertTrue(post.getImageFlag());
        assertFalse(post.isVideoFlag());
        // auto download is off: nothing is downloaded
        assertTrue(TestSupport.startedServices(AutoDownloadService.class).isEmpty());
    }

    @Test
    public void listPageStoresOnePostPerItemAndAutoDownloadsEach() {
        new StorageManager(app).setAutoServiceEnabled(true);
        // Two list entries give two posts and two download starts in list order. withBody is
        // false, so the caption must come back as an empty string, not null.
        String link = postPage("/post/2", "{\"@list\":[\"" + server.url("/m/a.jpg") + "\",\"" + server.url("/m/b.mp4") + "\"]}", false);
        copy(link);
        TestSupport.waitFor(() -> posts().size() == 2);
        assertEquals("", posts().get(0).getCaption());
        List<Intent> downloads = TestSupport.startedServices(AutoDownloadService.class);
        assertEquals(2, downloads.size());
        assertEquals(server.url("/m/a.jpg"), downloads.get(0).getStringExtra("Download_Url"));
        assertEquals(server.url("/m/b.mp4"), downloads.get(1).getStringExtra("Download_Url"));
        // each item's own type
        assertFalse(downloads.get(0).getBooleanExtra("itsVideo", true));
        // Each default given to getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the check.
        assertTrue(downloads.get(1).getBooleanExtra("itsVideo", false));
        // Posts read back newest first, so index 1 holds the first list entry, a.jpg, whose image
        // flag is set.
        assertTrue(posts().get(1).getImageFlag());
    }

    @Test
    public void ogImageVideoFallbackWhenLdJsonHasNoImage() {
        String thumb = server.url("/tumblr_abc_smart1.jpg");
        String url = server.url("/post/3");
        server.put("/post/3", page("{\"url\":\"" + url + "\",\"author\":\"bob\"}", "<meta property=\"og:image\" content=\"" + thumb + "\">"));
        copy(url);
        TestSupport.waitFor(() -> posts().size() == 1);
        Post post = posts().get(0);
        // With no image in ld+json, the og:image thumbnail becomes the video URL:
        // /tumblr_abc_smart1.jpg loses its _smart1.jpg ending and gains .mp4, giving
        // /tumblr_abc.mp4, while the thumbnail is kept as the video thumb.
        assertEquals(server.url("/tumblr_abc.mp4"), post.getMediaUrl());
        assertEquals(thumb, post.getVideoThumb());
        assertTrue(post.isVideoFlag());
    }

    @Test
    public void pageWithoutLdJsonOrRepeatedLinkStoresNothing() throws Exception {
        String empty = server.put("/post/4", page(null, ""));
        copy(empty);
        // Waits on the server's hit count, because a page without ld+json leaves no row to wait
        // for.
        TestSupport.waitFor(() -> server.count("/post/4") == 1);
        String link = postPage("/post/5", "\"" + server.url("/m/c.png") + "\"", true);
        copy(link);
        TestSupport.waitFor(() -> posts().size() == 1);
        copy(link);
        copy("not a link");
        copy(empty);
        // A second hit on /post/4 shows that a link whose page stored nothing is fetched again
        // when copied again.
        TestSupport.waitFor(() -> server.count("/post/4") == 2);
        // a link whose post is saved already is not fetched again
        copy(link);
        // The pause leaves time for any fetch to reach the server before the count is read.
        Thread.sleep(300);
        assertEquals(1, server.count("/post/5"));
        assertEquals(1, posts().size());
    }
}
