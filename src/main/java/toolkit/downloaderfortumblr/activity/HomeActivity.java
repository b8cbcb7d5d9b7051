/*
 * Home screen of a media downloader. It loads saved posts from a database into a swipe-to-delete
 * list, keeps a switch in step with the stored auto-service setting, and sends taps to the help,
 * settings, downloads and batch screens or to the Tumblr app. A static instance field lets the
 * nested receiver and download task reach this activity's list, adapter, database and settings, so
 * both depend on an activity having been created. While the activity is resumed, an
 * "Auto_Update_Ui" local broadcast reloads the list from the database. The download task fetches a
 * post's media over HTTP, resumes partial files with a Range header, saves to a plain directory or
 * a document tree depending on a setting, records the saved path, and then runs one follow-up
 * chosen by an integer code.
 */
package toolkit.downloaderfortumblr.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.adapter.PostListAdapter;
import toolkit.downloaderfortumblr.helperclass.AnimationHolder;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.model.StoredPath;
import toolkit.downloaderfortumblr.service.AutoService;

/**
 * Acts as the click and touch listener for its own views, so onClick and onTouch dispatch on the
 * view id to tell the buttons apart.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Assigned in onCreate and read by Auto_Refresh_Ui and PostDownloadTask, which reach the
     * activity's fields through it; it holds the most recently created activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static HomeActivity instance;
    PostDatabase dataHelper;
    StorageManager settings;
    RecyclerView recyclerView;
    PostListAdapter postAdapter;

    AdView bannerAd;
    InterstitialAd interstitialAd;
    TextView openTumblrLabel, browseTumblrLabel;
    ImageView browseArrow, openArrow;

    SwitchButton serviceSwitch;
    Auto_Refresh_Ui refreshReceiver;
    /**
     * A final int with a constant initializer is a compile-time constant, which is what lets
     * onRequestPermissionsResult use it as a case label.
     */
    private final int permissionRequestCode = 143;
    /**
     * The same list object is handed to PostListAdapter, so code that changes it must then notify
     * the adapter for the screen to match.
     */
    ArrayList<Post> posts = new ArrayList<>();
    /**
     * Read from the "firebase" preferences under "regId"; it stays null when that key was never
     * stored.
     */
    String regId = null;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        settings = new StorageManager(getApplicationContext());
        dataHelper = new PostDatabase(getApplicationContext());
        // Set before the service is started and the receiver is registered, so the static
        // accessors find this activity when they run.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // finally change the color
            window.setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }
        // Mode 0 is the private preferences mode.
        SharedPreferences mPrefs = getSharedPreferences("firebase", 0);
        regId = mPrefs.getString("regId", null);
        // Both branches make the same request, so whether or not a rationale would be shown, the
        // answer comes back through onRequestPermissionsResult with permissionRequestCode.
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                // permission not granted, request it.

            }
        }
        bannerAd = (AdView) findViewById(R.id.home_bottom_banner);
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(bannerAdRequest);
        // The banner is made visible only from onAdLoaded, so it appears once an ad has actually
        // loaded.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        interstitialAd = new InterstitialAd(this);
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.setAdUnitId(getString(R.string.home_downloads_button));
        interstitialAd.loadAd(interstitialAdRequest);
        // Closing the interstitial is what opens DownloadsActivity; the download buttons in
        // onClick depend on this listener to navigate after the ad is shown.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startActivity(new Intent(HomeActivity.this, DownloadsActivity.class));
                super.onAdClosed();
            }
        });
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displaymetrics);
        // Stores the screen width in pixels in a static field of MediaUtils, where other code can
        // read it.
        MediaUtils.screenWidth = displaymetrics.widthPixels;

        openTumblrLabel = (TextView) findViewById(R.id.TVOpenTumblr);
        browseTumblrLabel = (TextView) findViewById(R.id.TVBrowseTumblr);
        browseArrow = (ImageView) findViewById(R.id.IVBrowseArrow);
        openArrow = (ImageView) findViewById(R.id.IVOpenArrow);
        // AutoService is started only when not already running: with the start action when the
        // setting is on, and with no action otherwise. If it is already running, nothing is sent
        // here.
        if (settings.getAutoServiceEnabled() && !isServiceRunning()) {
            Intent startIntent = new Intent(HomeActivity.this, AutoService.class);
            startIntent.setAction("Start.auto.Download.Service");
            startService(startIntent);
        } else if (!isServiceRunning()) {
            startService(new Intent(HomeActivity.this, AutoService.class));
        }


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Handles text shared into the app. A valid URL is only copied to the clipboard and a
        // toast is shown; the post is not fetched in this method.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null) {
                    if (URLUtil.isValidUrl(url)) {
                        Toast.makeText(HomeActivity.this, "Fetching Post..", Toast.LENGTH_SHORT).show();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(url);
                    } else {
                        Toast.makeText(HomeActivity.this, "Invalid Url!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // The posts are loaded before updatePostVisibility so that the empty or non-empty panel
        // matches the stored data.
        posts.addAll(dataHelper.getPosts());
        updatePostVisibility();

        serviceSwitch = (SwitchButton) findViewById(R.id.SWStart_Service);
        // Duration 0 makes the initial state jump without animating; 250 ms then applies to user
        // toggles. The change listener is attached further down, so this setChecked does not start
        // or stop the service.
        serviceSwitch.setAnimationDuration(0L);
        serviceSwitch.setChecked(settings.getAutoServiceEnabled());

        serviceSwitch.setAnimationDuration(250L);

        findViewById(R.id.FLShare).setOnClickListener(this);
        findViewById(R.id.FLHelp).setOnClickListener(this);
        findViewById(R.id.FLPHelp).setOnClickListener(this);
        findViewById(R.id.FLSetting).setOnClickListener(this);
        findViewById(R.id.FLPSetting).setOnClickListener(this);
        findViewById(R.id.FLDownload).setOnClickListener(this);
        findViewById(R.id.FLPDownload).setOnClickListener(this);
        findViewById(R.id.FLPDelete).setOnClickListener(this);
        // These two rows get both a click and a touch listener; onTouch returns false, so the
        // click still fires after the pressed colours are applied.
        findViewById(R.id.LLBrowseInsta).setOnClickListener(this);
        findViewById(R.id.LLBrowseInsta).setOnTouchListener(this);
        findViewById(R.id.LLOpenInsta).setOnTouchListener(this);
        findViewById(R.id.LLOpenInsta).setOnClickListener(this);
        findViewById(R.id.IBBrowseInsta).setOnClickListener(this);
        findViewById(R.id.IBOpenTumblr).setOnClickListener(this);
        findViewById(R.id.IVHeadBrowse_Insta).setOnClickListener(this);
        findViewById(R.id.IVHeadOpen_Insta).setOnClickListener(this);
        findViewById(R.id.LLPDialog).setOnClickListener(this);
        findViewById(R.id.LLPDialogMain).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.RVDataList);


        postAdapter = new PostListAdapter(this, posts);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(postAdapter);
        // Add the ability to swipe items in the RecyclerView to delete
        ItemTouchHelper.SimpleCallback swipeHandler = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // The database row is deleted first, keyed by the post's media URL, then the list
            // entry at the same adapter position is removed and the adapter notified, keeping
            // table, list and view aligned before the empty panel is rechecked.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                dataHelper.deletePost(posts.get(viewHolder.getAdapterPosition()).getMediaUrl());
                posts.remove(viewHolder.getAdapterPosition());
                postAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
                updatePostVisibility();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeHandler);
        touchHelper.attachToRecyclerView(recyclerView);

        // ColorStateList picks the first state set that matches, so an unchecked switch gets the
        // gray back colour and a checked one gets white.
        int[][] state = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };

        int[] color = new int[]{

                Color.parseColor("#808080"),
                getResources().getColor(android.R.color.white)
        };
        ColorStateList colorStateList = new ColorStateList(state, color);
        serviceSwitch.setBackColor(colorStateList);

        // Both directions send an action to AutoService through startService; this listener does
        // not write the setting itself.
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    Intent start = new Intent(HomeActivity.this, AutoService.class);
                    start.setAction("Start.auto.Download.Service");
                    startService(start);
                } else {
                    Intent stop_service = new Intent(HomeActivity.this, AutoService.class);
                    stop_service.setAction("Stop.auto.Download.Service");
                    startService(stop_service);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // The receiver is registered in onResume and unregistered here, so list refreshes by
        // broadcast happen only while the activity is resumed.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    /**
     * LLPost and LLNPost are swapped on list size: with zero posts only LLNPost shows, with one or
     * more only LLPost shows.
     */
    private void updatePostVisibility() {
        if (posts.size() == 0) {
            findViewById(R.id.LLPost).setVisibility(View.GONE);
            findViewById(R.id.LLNPost).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.LLPost).setVisibility(View.VISIBLE);
            findViewById(R.id.LLNPost).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Unused", "Unused");
                } else {
                    // The indefinite snackbar stays until dismissed; "Try again" requests the
                    // permission again, which brings the result back into this method.
                    Snackbar snackbar = Snackbar
                            .make(recyclerView, "Without storage access permission, app could not work properly", Snackbar.LENGTH_INDEFINITE);

                    snackbar.setAction("Try again", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    });

                    snackbar.show();
                }
                return;
            }
        }
    }

    /**
     * Launches the Tumblr app when installed; otherwise opens its store page through a market URI,
     * falling back to the web store URL when no activity handles market links.
     */
    public void openTumblr() {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.tumblr");
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.tumblr")));
            } catch (android.content.ActivityNotFoundException ignored) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.tumblr")));
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-reads the stored setting on each resume, again with animation off so the switch does
        // not animate to its state.
        serviceSwitch.setAnimationDuration(0L);
        serviceSwitch.setChecked(settings.getAutoServiceEnabled());
        serviceSwitch.setAnimationDuration(250L);

        // A new receiver is registered on every resume and a refresh broadcast is sent straight
        // away, so the list is reloaded from the database each time the screen returns.
        refreshReceiver = new Auto_Refresh_Ui();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Auto_Update_Ui");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, filter);
        Intent refreshIntent = new Intent();
        refreshIntent.setAction("Auto_Update_Ui");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(refreshIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Removes the notification with id 101 whenever the home screen is resumed.
        notificationManager.cancel(101);
        if (bannerAd != null) {
            bannerAd.resume();
        }
        super.onResume();
    }

    /**
     * Looks for AutoService by its fully qualified class name string, so moving or renaming that
     * class means changing the literal below.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("toolkit.downloaderfortumblr.service.AutoService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.FLHelp:
            case R.id.FLPHelp:
                startActivity(new Intent(HomeActivity.this, HowToUseActivity.class));
                break;

            case R.id.FLSetting:
            case R.id.FLPSetting:
                startActivity(new Intent(HomeActivity.this, SettingActivity.class));
                break;

            // OK clears the stored posts through a new PostDatabase, then reloads the shared list
            // from the activity's own database, notifies the adapter and switches to the empty
            // panel.
            case R.id.FLPDelete:
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage("Are you sure you want to clear post history?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PostDatabase dataHelper = new PostDatabase(getApplicationContext());
                        dataHelper.clearPosts();
                        Toast.makeText(HomeActivity.this, "Done!", Toast.LENGTH_SHORT).show();
                        HomeActivity.instance.posts.clear();
                        HomeActivity.instance.posts.addAll(HomeActivity.this.dataHelper.getPosts());
                        HomeActivity.instance.postAdapter.notifyDataSetChanged();
                        HomeActivity.instance.updatePostVisibility();

                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();


                break;

            // Shares a store link built from this app's package name through the system chooser.
            case R.id.FLShare:
                MediaUtils.animateView(v);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "TumblrSave");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(sharingIntent, "Share app with friends"));

                break;

            case R.id.FLDownload:
            case R.id.FLPDownload:
                // When interstitialAd.isLoaded() is true, show() is called and DownloadsActivity is
                // opened by the listener's onAdClosed() method set in onCreate. Otherwise it is
                // opened directly.
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        startActivity(new Intent(HomeActivity.this, DownloadsActivity.class));
                    }
                } else {
                    startActivity(new Intent(HomeActivity.this, DownloadsActivity.class));
                }
                break;

            // The header image, the row and the button all open BatchSaveActivity.
            case R.id.IVHeadBrowse_Insta:
            case R.id.LLBrowseInsta:
            case R.id.IBBrowseInsta:
                startActivity(new Intent(HomeActivity.this, BatchSaveActivity.class));
                break;

            case R.id.IVHeadOpen_Insta:
            case R.id.LLOpenInsta:
            case R.id.IBOpenTumblr:
                openTumblr();
                break;

            default:
                break;
        }
    }

    /**
     * On ACTION_DOWN the label turns gray and the arrow shows its pressed image; on ACTION_UP both
     * go back. Returning false leaves the event unconsumed so click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.LLBrowseInsta:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        browseTumblrLabel.setTextColor(Color.parseColor("#65748b"));
                        browseArrow.setBackgroundResource(R.drawable.home_arrow_pressed);

                        break;
                    case MotionEvent.ACTION_UP:

                        browseTumblrLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        browseArrow.setBackgroundResource(R.drawable.home_arrow);
                        break;
                }
                break;

            case R.id.LLOpenInsta:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        openTumblrLabel.setTextColor(Color.parseColor("#65748b"));
                        openArrow.setBackgroundResource(R.drawable.home_arrow_pressed);

                        break;
                    case MotionEvent.ACTION_UP:

                        openTumblrLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        openArrow.setBackgroundResource(R.drawable.home_arrow);
                        break;
                }
                break;
        }

        return false;
    }

    public static class Auto_Refresh_Ui extends BroadcastReceiver   // refreshes the post list when an Auto_Update_Ui broadcast arrives
    {
        @SuppressLint("StaticFieldLeak")
        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                if (intent.getAction().equals("Auto_Update_Ui")) {
                    HomeActivity.instance.posts.clear();
                    HomeActivity.instance.posts.addAll(HomeActivity.instance.dataHelper.getPosts());
                    HomeActivity.instance.postAdapter.notifyDataSetChanged();
                    HomeActivity.instance.updatePostVisibility();

                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Downloads one post's media off the main thread while an overlay on HomeActivity shows
     * progress, then runs the follow-up action given by actionType.
     */
    public static class PostDownloadTask extends AsyncTask {

        Post post;
        Context context;
        AnimationHolder animations;
        LinearLayout dialogMain, dialog;
        TextView progressText;
        int actionType;

        /**
         * The views are looked up on HomeActivity.instance here, so the task must be built while
         * that activity exists; actionType picks the follow-up in onPostExecute.
         */
        public PostDownloadTask(Post post, Context context, int actionType) {
            this.post = post;
            this.context = context;
            this.actionType = actionType;
            progressText = (TextView) HomeActivity.instance.findViewById(R.id.PBProgressBar);
            animations = new AnimationHolder(context);
            dialogMain = (LinearLayout) HomeActivity.instance.findViewById(R.id.LLPDialogMain);
            dialog = (LinearLayout) HomeActivity.instance.findViewById(R.id.LLPDialog);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                // The saved file name is the last path segment of the media URL, taken through
                // File.getName(); for example ".../a/b/pic.jpg" gives "pic.jpg".
                URL url = new URL(post.getMediaUrl());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connect timeout of 3000 ms; no read timeout is set.
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("GET");
                OutputStream outputStream;
                byte[] data = new byte[1024];
                int count;
                File file = null;
                DocumentFile f = null;
                int current = 0;
                int total_length = 0;

                // Plain-file mode resumes a partial file: its length becomes the Range start, and
                // the output stream appends unless the server sends the whole file (200).
                if (!HomeActivity.instance.settings.isMdSelected()) {
                    // Target is the main directory plus "/" plus the URL's file name.
                    file = new File(HomeActivity.instance.settings.getMainDirectory() + "/" + new File(post.getMediaUrl()).getName());
                    if (file.exists()) {
                        current = (int) file.length();
                        // An existing 4096-byte file gives "bytes=4096-", asking only for what
                        // follows. The header must be set before getContentLength, which opens the
                        // connection.
                        connection.setRequestProperty("Range", "bytes=" + current + "-");
                    }
                    // Calling getContentLength sends the request; the value is the length of the
                    // body returned, which for a range response is only the remaining part.
                    total_length = connection.getContentLength();
                    // The append flag is true unless the server answers 200, so a 206 reply is
                    // added to the partial file, while a full 200 reply overwrites it from the
                    // start.
                    outputStream = new FileOutputStream(file, connection.getResponseCode() != HttpURLConnection.HTTP_OK);
                } else {
                    try {
                        //Checking if file already exist. If exist resume downloading
                        f = HomeActivity.instance.settings.getRootFolder().findFile(new File(post.getMediaUrl()).getName());
                        f.exists();
                        current = (int) f.length();
                        connection.setRequestProperty("Range", "bytes=" + current + "-");
                        total_length = connection.getContentLength();
                        // Only the missing bytes come (206) when the server takes the Range; they
                        // are appended to the existing file. A whole file goes to a new one.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                            f = HomeActivity.instance.settings.getRootFolder().createFile("image/*", new File(post.getMediaUrl()).getName());
                        // Mode "wa" opens the document for writing in append mode, so received
                        // bytes go after the existing content.
                        outputStream = context.getContentResolver().openOutputStream(f.getUri(), "wa");
                    } catch (Exception e) {
                        //If file is not exist, create the new file and download from start
                        f = HomeActivity.instance.settings.getRootFolder().createFile("image/*", new File(post.getMediaUrl()).getName());
                        outputStream = context.getContentResolver().openOutputStream(f.getUri());
                    }
                }

                // Copies in 1024-byte chunks, read from the connection that carries the Range
                // header. Progress is measured from the size of the file on disk after each write.
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                // Each chunk is written as it is read, up to 1024 bytes at a time, until the
                // stream returns -1.
                while ((count = inputStream.read(data, 0, 1024)) != -1) {
                    outputStream.write(data, 0, count);
                    int downloaded = 0;
                    if (HomeActivity.instance.settings.isMdSelected())
                        downloaded = (int) f.length();
                    else
                        downloaded = (int) file.length();
                    if (downloaded != 0 && total_length != 0) {
                        // The multiplication is done in long because downloaded * 100 overflows int
                        // above about 21.4 MB. Example: 512000 of 1024000 bytes gives 50.
                        int percent = (int) ((long) downloaded * 100 / total_length);
                        publishProgress(percent);
                    } else {
                        publishProgress(0);
                    }

                }
                // Streams and connection are closed only on the success path; an exception jumps
                // straight to the catch.
                outputStream.close();
                inputStream.close();
                connection.disconnect();

                if (HomeActivity.instance.settings.isMdSelected()) {// saved through the document tree
                    // The saved location is scanned and then stored with insertPath, so follow-ups
                    // can later find it by file name through getPaths.
                    MediaUtils.scanMedia(context, String.valueOf(f.getUri()));
                    HomeActivity.instance.dataHelper.insertPath(String.valueOf(f.getUri()));
                } else {
                    MediaUtils.scanMedia(context, String.valueOf(file));
                    HomeActivity.instance.dataHelper.insertPath(String.valueOf(file));
                }

            } catch (Exception e) {
                // The exception is returned as the task result; onPostExecute takes any non-null
                // result as a failed download and null as success.
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress overlay with a fade and a zoom and resets the text to 0%.
            dialogMain.setVisibility(View.VISIBLE);
            dialogMain.startAnimation(animations.fadeIn);
            dialog.startAnimation(animations.zoomIn);
            progressText.setText("0%");
            super.onPreExecute();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Object[] values) {
            // values[0] is the percent passed to publishProgress, shown with a "%" suffix.
            progressText.setText(values[0] + "%");
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                dialog.startAnimation(animations.zoomOut); // start the closing animations and hide the dialog after a 100ms delay
                dialogMain.startAnimation(animations.fadeOut);
                // The Handler is created on the main thread here, so the delayed hide runs there
                // after the 100 ms animations.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogMain.setVisibility(View.GONE);
                    }
                }, 100);

                // actionType values: 0 does nothing more, 1 shows a toast, 2 shares the file, 3
                // copies the caption and reposts, 4 plays the video. Any other value only
                // refreshes the list. A failed download says so and takes none of these steps.
                if (o != null)
                    Toast.makeText(context, "Download Failed", Toast.LENGTH_SHORT).show();
                // A failed download maps to case 0, so only the list refresh below runs after the
                // failure toast.
                switch (o == null ? actionType : 0) {
                    case 0:
                        break;

                    case 1:
                        Toast.makeText(context, "Download Complate", Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        // Looks up the stored path whose file name matches the post's media URL
                        // and shares it, as video or image depending on the post's flag.
                        MediaUtils.shareMedia(
                                context,
                                MediaUtils.findByFileName(HomeActivity.instance.dataHelper.getPaths(), post.getMediaUrl()),
                                post.isVideoFlag());
                        break;

                    case 3:
                        StoredPath path = MediaUtils.findByFileName(HomeActivity.instance.dataHelper.getPaths(), post.getMediaUrl());
                        try {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The caption is put on the clipboard before Tumblr is opened; if
                            // opening it throws, a toast says Tumblr is not installed.
                            ClipData clip = ClipData.newPlainText("", post.getCaption());
                            clipboard.setPrimaryClip(clip);
                            MediaUtils.shareToTumblr(context, path, post.isVideoFlag());
                        } catch (Exception e) {
                            Toast.makeText(context, "Tumblr is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        // The stored path of the downloaded video is passed to the player along
                        // with a flag saying it came from a download.
                        StoredPath video = MediaUtils.findByFileName(HomeActivity.instance.dataHelper.getPaths(), post.getMediaUrl());
                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("Video_Url", video.getPath());
                        intent.putExtra("From_Download", true);
                        context.startActivity(intent);
                        break;
                }
                // Refreshes the list whatever the action; any NullPointerException in these steps,
                // such as one from a missing activity instance, is ignored.
                HomeActivity.instance.recyclerView.getAdapter().notifyDataSetChanged();
            } catch (NullPointerException e) {
            }
            super.onPostExecute(o);
        }
    }
}
