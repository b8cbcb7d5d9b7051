/*
 * Exercises the video screen and its VideoPlayer view under Robolectric's ShadowMediaPlayer. setUp
 * writes a 64-byte file into the videos folder, records its path and registers a 90-second media
 * info for that path, so the shadow player can prepare and play it without real decoding. Each
 * test builds the activity with an intent carrying the path and idles the main looper. It then
 * reaches into the view's private player field to read the shadow state. Time is driven by
 * advancing the main looper's clock, not by sleeping.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.TestSupport;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.VideoPlayer;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.util.PlayerListenerAdapter;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.util.PlayerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File video;
    private ShadowMediaPlayer.MediaInfo info;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderRoots();
        video = new File(new StorageManager(app).getVideosDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        new PostDatabase(app).insertPath(video.getPath());
        // A length of 90000 ms with no preparation delay; the completion test below relies on this
        // length.
        info = new ShadowMediaPlayer.MediaInfo(90000, 0);
        // The key must match the data source the player sets, or the shadow player has no info for
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())), info);
    }

    private VideoPlayerActivity play(boolean fromDownload) {
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("Video_Url", video.getPath());
        // Without From_Download, the share and repost items stay hidden, as the second test
        // checks.
        if (fromDownload) intent.putExtra("From_Download", true);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Lets the tasks the activity queued on the main looper during setup run before the test
        // inspects state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MediaPlayer mediaPlayer(VideoPlayer view) throws Exception {
        // The view keeps its MediaPlayer in a private field named player, so reflection is used to
        // reach it for shadow checks.
        Field field = VideoPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(view);
    }

    private static int shownIcon(VideoPlayer view) {
        // Identifies the play/pause icon by the drawable resource it was created from.
        return shadowOf(((ImageButton) view.findViewById(R.id.IBPlayPause)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void playsPausesAndReportsCompletion() throws Exception {
        VideoPlayerActivity activity = play(true);
        VideoPlayer view = (VideoPlayer) activity.findViewById(R.id.bvp);
        MediaPlayer player = mediaPlayer(view);
        // Playback with From_Download starts at once, so the shadow is STARTED and the pause icon
        // shows.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(R.drawable.video_pause, shownIcon(view));
        // told it is ready, the activity hides its ad
        assertEquals(View.GONE, activity.findViewById(R.id.video_player_ad).getVisibility());

        view.findViewById(R.id.IBPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(R.drawable.video_play, shownIcon(view));
        view.findViewById(R.id.IBPlayPause).performClick();
        // The second click resumes playback; advancing 91 s passes the 90 s clip, so the shadow
        // reports completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_player_ad).getVisibility());
        // At completion the position reads the full 90000 ms, formatted as 01:30.
        assertEquals("01:30", ((TextView) view.findViewById(R.id.TVPosition)).getText().toString());
    }

    @Test
    public void shareAndRepostOnlyForADownloadedFile() {
        VideoPlayer remote = (VideoPlayer) play(false).findViewById(R.id.bvp);
        assertEquals(View.GONE, remote.getToolbar().findViewById(R.id.FLShareA).getVisibility());
        assertEquals(View.GONE, remote.getToolbar().findViewById(R.id.FLRepostA).getVisibility());

        VideoPlayer saved = (VideoPlayer) play(true).findViewById(R.id.bvp);
        assertEquals(View.VISIBLE, saved.getToolbar().findViewById(R.id.FLShareA).getVisibility());
        saved.getToolbar().findViewById(R.id.FLShareA).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share click starts a chooser whose wrapped send intent carries the type and the
        // file's stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("clip.mp4"));
    }

    @Test
    public void swipesSeekAndSetBrightnessAndATapTogglesControls() throws Exception {
        VideoPlayerActivity activity = play(true);
        VideoPlayer view = (VideoPlayer) activity.findViewById(R.id.bvp);
        View picture = view.findViewById(R.id.TVTexture);
        MediaPlayer player = mediaPlayer(view);
        // Pausing first keeps the position still, so only the swipe changes it.
        view.findViewById(R.id.IBPlayPause).performClick();
        int start = player.getCurrentPosition();

        touch(picture, MotionEvent.ACTION_DOWN, 100, 100);
        touch(picture, MotionEvent.ACTION_MOVE, 250, 100);
        // The first move, to x 250, is where seeking is measured from, so the final x of 350 gives
        // 100 px, and 100 × 100 ms = 10000 ms.
        touch(picture, MotionEvent.ACTION_MOVE, 350, 100);
        touch(picture, MotionEvent.ACTION_UP, 350, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // 100 px past the swipe's start at 100 ms a pixel
        assertEquals(start + 10000, player.getCurrentPosition());

        touch(picture, MotionEvent.ACTION_DOWN, 100, 400);
        touch(picture, MotionEvent.ACTION_MOVE, 100, 250);
        // A vertical move upward, with y falling from 400 to 200, must raise brightness above the
        // halfway mark of 0.5.
        touch(picture, MotionEvent.ACTION_MOVE, 100, 200);
        touch(picture, MotionEvent.ACTION_UP, 100, 200);
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.5f);

        View controls = view.findViewById(R.id.LLControls);
        touch(picture, MotionEvent.ACTION_DOWN, 10, 10);
        touch(picture, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, controls.getVisibility());
        touch(picture, MotionEvent.ACTION_DOWN, 10, 10);
        touch(picture, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void anErrorReachesTheListener() {
        // The shadow raises an IO error 1000 ms into playback. The callback is only set after
        // setup, and idling for 2 s lets the error fire once it is attached.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        VideoPlayer view = (VideoPlayer) play(true).findViewById(R.id.bvp);
        List<Exception> errors = new ArrayList<>();
        view.setCallback(new PlayerListenerAdapter() {
            @Override
            public void onError(VideoPlayer player, Exception exception) {
                errors.add(exception);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, errors.size());
        assertFalse(errors.get(0).getMessage().isEmpty());
    }

    @Test
    public void timesShowMinutesOrHours() {
        // 65000 ms is 1 min 5 s, while 7265000 ms is 2 h 1 min 5 s and adds an hours field;
        // passing true puts a minus in front.
        assertEquals("01:05", PlayerUtils.formatTime(65000, false));
        assertEquals("-01:05", PlayerUtils.formatTime(65000, true));
        assertEquals("02:01:05", PlayerUtils.formatTime(7265000, false));
        assertEquals("-02:01:05", PlayerUtils.formatTime(7265000, true));
    }
}
