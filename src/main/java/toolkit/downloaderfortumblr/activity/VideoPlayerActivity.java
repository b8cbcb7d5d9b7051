/*
 * Full-screen player for the video whose address arrives in the "Video_Url" extra, built on the
 * VideoPlayer view. Soon after creation, the action bar and system bars are hidden through delayed
 * Handler posts. A banner ad is loaded but hidden when it loads and when the video is ready, and
 * shown when playback completes or the player is released. The toolbar's repost and share buttons
 * stay visible only when the "From_Download" extra is true. Both look up the stored path matching
 * the video address in PostDatabase and pass it to MediaUtils.
 */
package toolkit.downloaderfortumblr.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.PlayerListener;
import toolkit.downloaderfortumblr.helperclass.VideoPlayer.VideoPlayer;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;

@SuppressWarnings("deprecation")
public class VideoPlayerActivity extends AppCompatActivity {

    private VideoPlayer player;
    /**
     * Posts the delayed hide steps on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Low profile, fullscreen and hidden navigation hide the bars, the layout flags keep
            // the content from shifting as they go, and immersive sticky lets a swipe show them
            // briefly before they hide again.
            player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };

    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    };

    AdView adView;

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Hides the action bar at once, drops any pending separate action-bar hide, and hides the
     * system bars 300 ms later.
     */
    private void hideControls() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Restarts the 100 ms countdown; removing the pending post first means repeated calls run
     * hideControls only once.
     */
    private void scheduleHideControls() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        adView = (AdView) findViewById(R.id.video_player_ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Pauses and hides the banner as soon as an ad loads, so it appears only when onCompleted
        // or onReleased shows it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                adView.pause();
                adView.setVisibility(View.GONE);
                super.onAdLoaded();
            }
        });

        player = (VideoPlayer) findViewById(R.id.bvp);
        player.setSource(Uri.parse(getIntent().getStringExtra("Video_Url")));
        // Defaults to false: without the extra, both buttons are hidden, though their listeners
        // are still attached below.
        if (!getIntent().getBooleanExtra("From_Download", false)) {
            player.getToolbar().findViewById(R.id.FLRepostA).setVisibility(View.GONE);
            player.getToolbar().findViewById(R.id.FLShareA).setVisibility(View.GONE);
        }
        player.getToolbar().findViewById(R.id.FLRepostA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.pause();
                try {
                    // Any exception from the path lookup or the share is reported with the same
                    // Tumblr-not-installed toast.
                    MediaUtils.shareToTumblr(VideoPlayerActivity.this, MediaUtils.findByFileName(new PostDatabase(getApplicationContext()).getPaths(), getIntent().getStringExtra("Video_Url")), true);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Tumblr is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
        player.setCallback(new PlayerListener() {
            @Override
            public void onReady(VideoPlayer player) {
                if (adView != null) {
                    adView.pause();
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayingChanged(VideoPlayer player, boolean playing) {

            }

            @Override
            public void onCompleted(VideoPlayer player) {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                }
            }

            @Override
            public void onBufferProgress(int progressPercent) {

            }

            @Override
            public void onStarted(VideoPlayer player) {

            }

            @Override
            public void onPaused(VideoPlayer player) {

            }

            @Override
            public void onReleased(VideoPlayer player) {
                if(adView!=null){
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                }
            }

            @Override
            public void onError(VideoPlayer player, Exception e) {

            }
        });
        player.getToolbar().findViewById(R.id.FLShareA).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                player.pause();
                MediaUtils.animateView(view);
                // Pauses playback, animates the button, then shares the stored file found for this
                // video address.
                MediaUtils.shareMedia(VideoPlayerActivity.this, MediaUtils.findByFileName(new PostDatabase(getApplicationContext()).getPaths(), getIntent().getStringExtra("Video_Url")), true);
            }
        });

        player.getToolbar().setTitle("");
        player.getToolbar().setNavigationIcon(R.drawable.back);
        player.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        player.attachWindow(getWindow());
        player.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the hide sequence once creation is complete: the controls hide after 100 ms and
        // the system bars 300 ms after that.
        scheduleHideControls();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Frees the banner's resources before the activity is destroyed.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
