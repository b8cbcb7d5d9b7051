/*
 * A video view built from an inflated layout: a TextureView for the picture, a toolbar on top and
 * a control bar. setSource makes a new MediaPlayer and prepares it asynchronously, and onPrepared
 * sets up the seek bar and runs any start asked for earlier. The surface and the player can appear
 * in either order, so both setSource and onSurfaceTextureAvailable connect them.
 * SwipeTouchListener turns touches on the texture into taps, seeks and brightness changes, and
 * each playback change is also passed to the PlayerListener callback.
 */
package toolkit.downloaderfortumblr.helperclass.VideoPlayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.util.PlayerListenerAdapter;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.util.PlayerUtils;

/**
 * Plays a video on a TextureView with a toolbar on top and play/pause, times and a seek bar at the
 * bottom. A tap shows or hides the controls, a left/right swipe seeks and an up/down swipe changes
 * the brightness of the attached window.
 */
@SuppressWarnings("deprecation")
public class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, SizeListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SeekBar.OnSeekBarChangeListener {

    // A horizontal swipe moves the position by this many milliseconds per pixel.
    static final int SEEK_MS_PER_PIXEL = 100;

    private final TextureView texture;
    private final Toolbar toolbar;
    private final View controls;
    private final ImageButton playPause;
    private final TextView positionLabel;
    private final TextView durationLabel;
    private final SeekBar seeker;
    private final Handler handler = new Handler();

    private MediaPlayer player;
    private Surface surface;
    private boolean prepared;
    private boolean playWhenPrepared;
    /**
     * Starts as a PlayerListenerAdapter, so the callbacks can be called before setCallback without
     * a null check.
     */
    private PlayerListener callback = new PlayerListenerAdapter();
    private Window window;
    private int swipeStartPosition;
    /**
     * -1 means no pending swipe seek; a horizontal swipe sets a target and onSwipeEnd uses it.
     */
    private int swipeSeekTarget = -1;
    private float swipeStartBrightness;

    /**
     * Refreshes the labels and the seek bar every 100 ms while playing. It stops rescheduling once
     * the player is not playing, and start posts it again.
     */
    private final Runnable updateCounters = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared) return;
            showPosition(player.getCurrentPosition());
            if (player.isPlaying()) handler.postDelayed(this, 100);
        }
    };

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_player_controls, this);
        texture = (TextureView) findViewById(R.id.TVTexture);
        toolbar = (Toolbar) findViewById(R.id.TBPlayer);
        controls = findViewById(R.id.LLControls);
        playPause = (ImageButton) findViewById(R.id.IBPlayPause);
        positionLabel = (TextView) findViewById(R.id.TVPosition);
        durationLabel = (TextView) findViewById(R.id.TVDuration);
        seeker = (SeekBar) findViewById(R.id.SBSeeker);

        texture.setSurfaceTextureListener(this);
        seeker.setOnSeekBarChangeListener(this);
        // Gives the button the theme's selectable background, so it shows touch feedback.
        playPause.setBackgroundDrawable(PlayerUtils.loadThemeDrawable(context, android.R.attr.selectableItemBackground));
        playPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) pause();
                else start();
            }
        });
        texture.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeStart(Direction direction) {
                if (direction == Direction.LEFT || direction == Direction.RIGHT) {
                    // A seek is measured from where the swipe began rather than summed per move;
                    // before preparation it starts from 0.
                    swipeStartPosition = prepared ? player.getCurrentPosition() : 0;
                } else if (window != null) {
                    float brightness = window.getAttributes().screenBrightness;
                    // A negative screenBrightness means the window has no brightness of its own,
                    // so 0.5 is taken as the starting point.
                    swipeStartBrightness = brightness < 0 ? 0.5f : brightness;
                }
            }

            @Override
            public void onSwipeMove(Direction direction, float delta) {
                if (direction == Direction.LEFT || direction == Direction.RIGHT) {
                    if (!prepared) return;
                    // delta is in pixels: a 30 px right swipe from 10000 ms gives 13000 ms,
                    // clamped to 0 through the duration. Only the labels move during the swipe;
                    // the player seeks once, in onSwipeEnd.
                    int change = (int) (delta * SEEK_MS_PER_PIXEL);
                    int target = swipeStartPosition + (direction == Direction.RIGHT ? change : -change);
                    swipeSeekTarget = Math.max(0, Math.min(target, player.getDuration()));
                    showPosition(swipeSeekTarget);
                } else if (window != null) {
                    // Brightness changes by the swipe distance as a fraction of the view height,
                    // so a swipe up by half the height from 0.5 reaches 1.0. The result is kept
                    // between 0.01 and 1, and a height of 0 is treated as 1.
                    float change = delta / Math.max(getHeight(), 1);
                    float brightness = swipeStartBrightness + (direction == Direction.UP ? change : -change);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.screenBrightness = Math.max(0.01f, Math.min(brightness, 1f));
                    window.setAttributes(attributes);
                }
            }

            @Override
            public void onSwipeEnd() {
                // Only a horizontal swipe sets a target, so vertical swipes do not seek.
                if (swipeSeekTarget >= 0) seekTo(swipeSeekTarget);
                swipeSeekTarget = -1;
            }

            @Override
            public void onTap() {
                // The controls and the toolbar are toggled together, both taking their new state
                // from the controls.
                int visibility = controls.getVisibility() == VISIBLE ? GONE : VISIBLE;
                controls.setVisibility(visibility);
                toolbar.setVisibility(visibility);
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setCallback(PlayerListener callback) {
        this.callback = callback;
    }

    public void attachWindow(Window window) {
        this.window = window;
    }

    /**
     * Prepares the source at once; the picture goes to the texture's surface once it exists.
     */
    public void setSource(Uri source) {
        // Any earlier player is released first, which fires onReleased, so one view plays one
        // source at a time.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
        try {
            player.setDataSource(getContext(), source);
            // If the surface already exists it is attached now; otherwise
            // onSurfaceTextureAvailable attaches it later.
            if (surface != null) player.setSurface(surface);
            player.prepareAsync();
        } catch (IOException e) {
            // A failed data source is reported through onError and the player never becomes
            // prepared, so start only records the wish to play.
            callback.onError(this, e);
        }
    }

    public void start() {
        // Before preparation the request is only remembered; onPrepared carries it out.
        if (!prepared) {
            playWhenPrepared = true;
            return;
        }
        player.start();
        playPause.setImageResource(R.drawable.video_pause);
        callback.onStarted(this);
        callback.onPlayingChanged(this, true);
        // Starts the periodic update loop of updateCounters.
        handler.post(updateCounters);
    }

    public void pause() {
        // Returns quietly when nothing is playing, so the pause callbacks fire only for a real
        // pause.
        if (player == null || !prepared || !player.isPlaying()) return;
        player.pause();
        playPause.setImageResource(R.drawable.video_play);
        handler.removeCallbacks(updateCounters);
        callback.onPaused(this);
        callback.onPlayingChanged(this, false);
    }

    private void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        showPosition(position);
    }

    private void showPosition(int position) {
        positionLabel.setText(PlayerUtils.formatTime(position, false));
        // The duration label shows the time remaining: at 15000 of 60000 ms it is given 45000 ms,
        // formatted with the true flag.
        durationLabel.setText(PlayerUtils.formatTime(player.getDuration() - position, true));
        // Seek bar progress is in milliseconds, because onPrepared sets its maximum to the
        // duration.
        seeker.setProgress(position);
    }

    private void release() {
        // Removes any queued update before the player is released.
        handler.removeCallbacks(updateCounters);
        if (player == null) return;
        player.release();
        player = null;
        prepared = false;
        callback.onReleased(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window frees the player; a later setSource makes a new one.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A maximum in milliseconds lets seek bar progress and player positions share one unit.
        seeker.setMax(mediaPlayer.getDuration());
        showPosition(0);
        callback.onReady(this);
        if (playWhenPrepared) {
            playWhenPrepared = false;
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        handler.removeCallbacks(updateCounters);
        playPause.setImageResource(R.drawable.video_play);
        // Moves the labels to the end: the position equals the duration and the remaining time is
        // 0.
        showPosition(mediaPlayer.getDuration());
        callback.onCompleted(this);
        callback.onPlayingChanged(this, false);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // The buffered share fills the secondary bar: 40 percent of a 60000 ms maximum gives
        // 24000.
        seeker.setSecondaryProgress(seeker.getMax() * percent / 100);
        callback.onBufferProgress(percent);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        callback.onError(this, new Exception("Playback failed (" + what + ", " + extra + ")"));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // The video's own size goes through the same fitting as the SizeListener callback.
        onSizeChanged(width, height);
    }

    /**
     * Fits the picture into the view with the video's aspect ratio.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        // Skips while either the video or the view has no size yet, which would give a zero or
        // infinite scale.
        if (width == 0 || height == 0 || getWidth() == 0 || getHeight() == 0) return;
        // The smaller ratio fits the whole picture: a 1920x1080 video in a 1080x1920 view scales
        // by 0.5625 to 1080x607.
        float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        texture.setLayoutParams(new LayoutParams((int) (width * scale), (int) (height * scale), Gravity.CENTER));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; progress set by showPosition arrives with fromUser false and does
        // not loop back.
        if (fromUser) seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture and goes to a player that already exists; a player made
        // later gets it in setSource.
        surface = new Surface(surfaceTexture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is freed. Returning true tells the TextureView
        // to release the SurfaceTexture.
        if (player != null) player.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
