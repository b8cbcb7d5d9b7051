/*
 * Tests the download service by giving its onStartCommand intents that point at a local HTTP
 * server from TestSupport, then polling until the work ends. Results are read from three places:
 * the file on disk, the paths recorded in PostDatabase, and the notification posted under the
 * intent's Download_Id. That notification's title turns to Download Completed at the end. One test
 * uses its own JDK HttpServer that writes in timed chunks, to catch the progress notification
 * midway. Checks made after a start go through TestSupport.waitFor, because the download finishes
 * after onStartCommand returns.
 */
package toolkit.downloaderfortumblr.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import toolkit.downloaderfortumblr.TestDocumentsProvider;
import toolkit.downloaderfortumblr.TestSupport;
import toolkit.downloaderfortumblr.activity.DownloadsActivity;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.StoredPath;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    /**
     * The 4000 bytes are filled with i cast to byte, so a missing or repeated range shows up in
     * the byte comparisons.
     */
    private final byte[] photo = new byte[4000];

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
        server.pages.put("/media/pic.jpg", photo);
        server.pages.put("/media/clip.mp4", new byte[6000]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the service intent from the URL on the local server, the notification id, and whether
     * the file goes to the videos folder instead of photos.
     */
    private Intent download(String path, int id, boolean video) {
        return new Intent(app, AutoDownloadService.class).putExtra("Download_Url", server.url(path))
                .putExtra("Download_Id", id).putExtra("itsVideo", video);
    }

    private Notification notification(int id) {
        // Finds the notification with this id by matching the shadow's lookup against every posted
        // one; gives null when none has that id.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id) == n) return n;
        }
        return null;
    }

    private boolean completed(int id) {
        Notification n = notification(id);
        // contentEquals accepts the CharSequence title, and a missing notification counts as not
        // done.
        return n != null && "Download Completed".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void downloadsIntoThePhotosOrVideosFolderAndRecordsIt() throws Exception {
        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(download("/media/pic.jpg", 7, false), 0, 1);
        TestSupport.waitFor(() -> !new PostDatabase(app).getPaths().isEmpty());
        assertTrue(completed(7));
        File saved = new File(new StorageManager(app).getPhotosDir(), "pic.jpg");
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), new PostDatabase(app).getPaths().get(0).getPath());
        Intent open = shadowOf(notification(7).contentIntent).getSavedIntent();
        assertEquals(DownloadsActivity.class.getName(), open.getComponent().getClassName());

        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(download("/media/clip.mp4", 8, true), 0, 1);
        TestSupport.waitFor(() -> completed(8));
        assertEquals(6000, new File(new StorageManager(app).getVideosDir(), "clip.mp4").length());
    }

    @Test
    public void aFileAlreadyWholeIsNotWrittenAgain() throws Exception {
        File saved = new File(new StorageManager(app).getPhotosDir(), "pic.jpg");
        // These are zeros of the same length as the photo, so their content differs from what the
        // server sends. Leaving them untouched shows the service judged the file whole without
        // rewriting it.
        byte[] earlier = new byte[photo.length];
        try (OutputStream out = new FileOutputStream(saved)) {
            out.write(earlier);
        }
        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(download("/media/pic.jpg", 9, false), 0, 1);
        TestSupport.waitFor(() -> completed(9));
        assertArrayEquals(earlier, Files.readAllBytes(saved.toPath()));
        // A skipped file is not recorded in the history either.
        assertTrue(new PostDatabase(app).getPaths().isEmpty());
    }

    @Test
    public void aPartialFileGetsOnlyItsMissingBytes() throws Exception {
        // With ranges on in the test server, the 1500 bytes already written stay, and the rest is
        // appended to make the whole photo.
        server.ranges = true;
        File saved = new File(new StorageManager(app).getPhotosDir(), "pic.jpg");
        try (OutputStream out = new FileOutputStream(saved)) {
            out.write(photo, 0, 1500);
        }
        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(download("/media/pic.jpg", 12, false), 0, 1);
        TestSupport.waitFor(() -> completed(12));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadsIntoTheChosenDocumentTree() throws Exception {
        File device = new File(app.getCacheDir(), "device");
        // Documents under the tree are backed by real files below device, so the written bytes can
        // be read back.
        TestDocumentsProvider.install(device);
        StorageManager storage = new StorageManager(app);
        storage.setMainDirectory("content://" + TestDocumentsProvider.AUTHORITY + "/tree/primary%3ADownload");
        // Both the tree URI and the selected flag are set, so the service writes through the
        // document tree instead of the plain folders.
        storage.setMdSelected(true);
        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(download("/media/pic.jpg", 10, false), 0, 1);
        TestSupport.waitFor(() -> !new PostDatabase(app).getPaths().isEmpty());
        // The service creates Tumblrsave_By_Toolkit/photos under the tree's Download folder.
        File saved = new File(device, "Download/Tumblrsave_By_Toolkit/photos/pic.jpg");
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        StoredPath recorded = new PostDatabase(app).getPaths().get(0);
        assertTrue(recorded.getMdPermission());
        // The recorded path is a document URI whose id the provider maps back to the saved file.
        assertEquals(saved, TestDocumentsProvider.file(android.provider.DocumentsContract.getDocumentId(android.net.Uri.parse(recorded.getPath()))));
        // a folder made on first use is the one returned
        assertEquals("videos", storage.getVideosFolder().getName());
    }

    @Test
    public void progressIsShownWhileDataArrives() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 10240 bytes, then sends 4096, 4096 and 2048 with pauses of 1.2 s and 1.5
            // s, so a mid-download progress value stays posted long enough to be seen.
            exchange.sendResponseHeaders(200, 10240);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[4096]);
                out.flush();
                Thread.sleep(1200);
                out.write(new byte[4096]);
                out.flush();
                Thread.sleep(1500);
                out.write(new byte[2048]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            out.close();
        });
        // A thread pool lets the slow handler run without blocking the server's dispatcher.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        Intent intent = new Intent(app, AutoDownloadService.class).putExtra("Download_Id", 11).putExtra("itsVideo", false)
                .putExtra("Download_Url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.jpg");
        Robolectric.buildService(AutoDownloadService.class).create().get().onStartCommand(intent, 0, 1);
        // 4096 bytes, then the first 1024 of the next chunk, of 10240: 50 %
        TestSupport.waitFor(() -> notification(11) != null && notification(11).extras.getInt(Notification.EXTRA_PROGRESS) == 50);
        assertEquals("Downloading", notification(11).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TestSupport.waitFor(() -> completed(11));
        slow.stop(0);
    }

    @Test
    public void progressTextIsInMegabytes() {
        AutoDownloadService service = Robolectric.buildService(AutoDownloadService.class).create().get();
        AutoDownloadService.DownloadThread thread = service.new DownloadThread(new Intent());
        // 1572864 / 1048576 = 1.5 and 3145728 / 1048576 = 3, each shown with two decimals.
        assertEquals("1.50M/3.00M", thread.formatProgress(1572864, 3145728));
    }
}
