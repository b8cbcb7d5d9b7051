/*
 * Uses PostDatabase directly, with no activity. Posts read back newest first with their stored
 * flags. Saved paths read back oldest first, each with the StorageManager mode flag that held when
 * it was inserted.
 */
package toolkit.downloaderfortumblr;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.model.StoredPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void postsComeBackNewestFirstWithTheirFlags() {
        PostDatabase db = new PostDatabase(app);
        Post video = HomeActivityTest.post("http://m.example/v.mp4", true);
        video.setGifFlag(false);
        db.insertPost(HomeActivityTest.post("http://m.example/a.jpg", false));
        db.insertPost(video);
        List<Post> posts = db.getPosts();
        // v.mp4 was inserted second and comes back first.
        assertEquals("http://m.example/v.mp4", posts.get(0).getMediaUrl());
        assertTrue(posts.get(0).isVideoFlag());
        assertFalse(posts.get(0).getGifFlag());
        // a flag never set is stored as the text "null" and reads back as false
        assertFalse(posts.get(1).getImageFlag());
        assertFalse(posts.get(1).isVideoFlag());

        // deletePost is given the media URL here and removes that single row.
        db.deletePost("http://m.example/a.jpg");
        assertEquals(1, db.getPosts().size());
        db.clearPosts();
        assertTrue(db.getPosts().isEmpty());
    }

    @Test
    public void pathsRoundTripWithTheModeAtInsertTime() {
        PostDatabase db = new PostDatabase(app);
        db.insertPath("/sdcard/Tumblrsave_By_Toolkit/photos/ä b.jpg");
        // Turning the mode on between the two inserts shows the flag is captured per row, not read
        // at query time.
        new StorageManager(app).setMdSelected(true);
        db.insertPath("content://tree/doc/v.mp4");
        List<StoredPath> paths = db.getPaths();
        // A path with a non-ASCII letter and a space comes back unchanged.
        assertEquals("/sdcard/Tumblrsave_By_Toolkit/photos/ä b.jpg", paths.get(0).getPath());
        assertFalse(paths.get(0).getMdPermission());
        assertEquals("content://tree/doc/v.mp4", paths.get(1).getPath());
        assertTrue(paths.get(1).getMdPermission());

        // Removes by exact path text, leaving the other row.
        db.deletePath("/sdcard/Tumblrsave_By_Toolkit/photos/ä b.jpg");
        assertEquals(1, db.getPaths().size());
    }
}
