/*
 * Every test starts with three 100-byte photos and one video on disk, each recorded in
 * PostDatabase, the list the downloads screen loads. The tests reach the screen's state through
 * static fields of DownloadsActivity and its fragments. Those fields hold the views and adapters
 * of whichever screen was opened last, so they are read only after open(). imageSelectionMode is
 * static and outlives a test, so tests end by leaving selection mode. Deletions are checked three
 * ways: adapter counts, files on disk and database rows.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.TestDocumentsProvider;
import toolkit.downloaderfortumblr.TestSupport;
import toolkit.downloaderfortumblr.adapter.ImageGridAdapter;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.StoredPath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File a, b, c, video;

    /**
     * Writes 100 zero bytes so the file has content, then records its path in the database the
     * screen lists from.
     */
    private File save(File folder, String name) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        new PostDatabase(app).insertPath(file.getPath());
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // Cleared before any file is turned into a content URI, so FileProvider resolves this
        // test's storage roots.
        TestSupport.forgetFileProviderRoots();
        StorageManager storage = new StorageManager(app);
        // The grid shows these newest first: c.gif is position 0 and a.jpg position 2, which the
        // delete tests rely on.
        a = save(storage.getPhotosDir(), "a.jpg");
        b = save(storage.getPhotosDir(), "b.png");
        c = save(storage.getPhotosDir(), "c.gif");
        video = save(storage.getVideosDir(), "v.mp4");
    }

    private DownloadsActivity open() {
        return Robolectric.buildActivity(DownloadsActivity.class).setup().get();
    }

    private static RecyclerView grid() {
        // Static, so it belongs to the screen opened last and is only valid after open().
        return DownloadsActivity.DownloadedImageFragment.gridView;
    }

    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String count() {
        return ((TextView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVCount)).getText().toString();
    }

    @Test
    public void tabsListWhatIsSavedAndDropMissingFiles() throws Exception {
        // A recorded path whose file is gone. Opening the screen must drop it from the grid and
        // from the database, leaving 4 of the 5 rows.
        File gone = save(new StorageManager(app).getPhotosDir(), "gone.jpg");
        gone.delete();
        DownloadsActivity downloads = open();
        assertEquals(3, grid().getAdapter().getItemCount());
        // The gallery pager holds the same three photos as the grid.
        assertEquals(3, DownloadsActivity.DownloadedImageFragment.pagerAdapter.getCount());
        RecyclerView videos = (RecyclerView) DownloadsActivity.DownloadedVideoFragment.rootView.findViewById(R.id.RVVideoList);
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.IVVideoMark).getVisibility());
        assertEquals(View.GONE, cell(grid(), 0).findViewById(R.id.IVVideoMark).getVisibility());
        assertEquals(4, new PostDatabase(app).getPaths().size());
        for (StoredPath path : new PostDatabase(app).getPaths()) assertFalse(path.getPath().equals(gone.getPath()));
        assertEquals(View.GONE, DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVNOImage).getVisibility());

        // Playing a saved video passes its file path, with From_Download set to true.
        cell(videos, 0).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), play.getStringExtra("Video_Url"));
        assertTrue(play.getBooleanExtra("From_Download", false));
    }

    @Test
    public void photoTapOpensTheGalleryAndBackClosesIt() {
        DownloadsActivity downloads = open();
        View pager = DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.advanced_pager);
        // The gallery opens on the tapped photo, so the pager shows item 1. The bottom bar then
        // fades in, hence the wait for full alpha.
        cell(grid(), 1).performClick();
        assertFalse(DownloadsActivity.DownloadedImageFragment.gallery.isClosed());
        assertEquals(1, DownloadsActivity.DownloadedImageFragment.pager.getCurrentItem());
        TestSupport.waitFor(() -> DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.LLBottomBar).getAlpha() == 1f);
        assertEquals(View.VISIBLE, pager.getVisibility());

        // Back closes the gallery first and leaves the activity running.
        downloads.onBackPressed();
        assertTrue(DownloadsActivity.DownloadedImageFragment.gallery.isClosed());
        TestSupport.waitFor(() -> pager.getVisibility() == View.GONE);
        assertFalse(downloads.isFinishing());
    }

    @Test
    public void galleryDeleteRemovesTheShownPhoto() {
        open();
        // Position 0 is c.gif, so deleting it from the gallery removes the file, shrinks the grid
        // and pager to 2 and the database from 4 rows to 3.
        cell(grid(), 0).performClick();
        DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.FLDeleteA).performClick();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> grid().getAdapter().getItemCount() == 2);
        assertFalse(c.exists());
        assertEquals(2, DownloadsActivity.DownloadedImageFragment.pagerAdapter.getCount());
        assertEquals(3, new PostDatabase(app).getPaths().size());
    }

    @Test
    public void longPressSelectsAndDeletesOneOrMany() {
        DownloadsActivity downloads = open();
        // A long press enters selection mode with that cell selected; the count label updates
        // after a delay, hence the wait.
        cell(grid(), 0).performLongClick();
        TestSupport.waitFor(() -> "1".equals(count()));
        assertEquals(View.VISIBLE, DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.RLSelectionMode).getVisibility());
        assertEquals(View.VISIBLE, cell(grid(), 0).findViewById(R.id.IVSelected).getVisibility());

        DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.FLDelete).performClick();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting also leaves selection mode, so the wait covers both.
        TestSupport.waitFor(() -> grid().getAdapter().getItemCount() == 2 && !DownloadsActivity.imageSelectionMode);
        assertFalse(c.exists());

        // Now b.jpg is position 0 and a.jpg position 1. A tap in selection mode adds the second
        // cell, and deleting both leaves only the video row and shows the no-image text.
        cell(grid(), 0).performLongClick();
        TestSupport.waitFor(() -> "1".equals(count()));
        cell(grid(), 1).performClick();
        assertEquals("2", count());
        DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.FLDelete).performClick();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> grid().getAdapter().getItemCount() == 0 && !DownloadsActivity.imageSelectionMode);
        assertFalse(a.exists() || b.exists());
        assertEquals(1, new PostDatabase(app).getPaths().size());
        assertEquals(View.VISIBLE, DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVNOImage).getVisibility());
        assertFalse(downloads.isFinishing());
    }

    @Test
    public void selectedPhotosAreSharedOneOrMany() throws Exception {
        // one photo saved in the chosen document folder
        File device = new File(app.getCacheDir(), "device");
        // The provider is installed before the document URI is recorded. setMdSelected(true) is
        // set before the screen opens, and the document is saved like any other path, making it
        // the newest of four photos.
        TestDocumentsProvider.install(device);
        new File(device, "Download/d.jpg").createNewFile();
        new StorageManager(app).setMdSelected(true);
        Uri document = DocumentsContract.buildDocumentUriUsingTree(Uri.parse("content://" + TestDocumentsProvider.AUTHORITY
                + "/tree/primary%3ADownload"), "primary:Download/d.jpg");
        new PostDatabase(app).insertPath(document.toString());
        DownloadsActivity downloads = open();
        View share = DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.FLShare);
        cell(grid(), 0).performLongClick();
        TestSupport.waitFor(() -> "1".equals(count()));
        share.performClick();
        // The share goes through a chooser, which carries the real intent in EXTRA_INTENT.
        Intent one = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("content", ((android.net.Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Selecting all gives four streams, and the document URI is passed on unchanged.
        DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.FLCheck).performClick();
        share.performClick();
        Intent many = shadowOf(downloads).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals(4, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).contains(document));
        downloads.onBackPressed();
        // Back leaves selection mode before anything else, so the static flag is reset for later
        // tests.
        TestSupport.waitFor(() -> !DownloadsActivity.imageSelectionMode);
    }

    @Test
    public void selectionRules() {
        open();
        ImageGridAdapter adapter = DownloadsActivity.DownloadedImageFragment.gridAdapter;
        ImageView check = (ImageView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.IVCheck);
        TextView countView = (TextView) DownloadsActivity.DownloadedImageFragment.rootView.findViewById(R.id.TVCount);
        // Selection mode starts with position 2 selected, which the following tap on that cell
        // clears again.
        adapter.startSelection(2, 0);
        TestSupport.waitFor(() -> adapter.getSelectedItems().size() == 1);
        // a tap in selection mode toggles the cell instead of opening the gallery
        cell(grid(), 2).performClick();
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertTrue(DownloadsActivity.DownloadedImageFragment.gallery.isClosed());
        // The tap on position 0 leaves one of three selected, so the next toggle selects all
        // rather than clearing.
        cell(grid(), 0).performClick();

        adapter.toggleSelectAll(check, countView);
        assertEquals(3, adapter.getSelectedItems().size());
        assertEquals("3", countView.getText().toString());
        adapter.toggleSelectAll(check, countView);
        assertTrue(adapter.getSelectedItems().isEmpty());
        assertEquals("0", countView.getText().toString());

        // rows already gone from the shared list are no error
        ArrayList<StoredPath> gone = new ArrayList<>(adapter.getSelectedItems());
        adapter.toggleSelectAll(check, countView);
        gone.addAll(adapter.getSelectedItems());
        adapter.removeItems(new ArrayList<>(gone.subList(0, 1)));
        adapter.removeItems(new ArrayList<>(gone.subList(0, 2)));
        assertEquals(1, adapter.getItemCount());
        adapter.clearSelection();
        // Reset by hand because the flag is static and would carry selection mode into the next
        // test.
        DownloadsActivity.imageSelectionMode = false;
    }
}
