/*
 * Shows a web page in a WebView, runs a page script after each finished load, and reacts to what
 * that script reports through JavaScript alerts. JSON alerts rebuild the list of image paths,
 * whose size is shown in imageCountView; some URL alerts open a video dialog whose buttons either
 * play the video or queue it with AutoDownloadService. A tap without movement on an image in the
 * page asks for confirmation and queues that one image. BatchWebViewClient keeps the back and next
 * arrows in step with the history, swaps the spinner and the page while loading, and empties
 * imageList on each navigation. currentUrl and videoDialogVisible are shared by the alert handler,
 * the dialog buttons and onBackPressed, so an alert that opens the dialog also sets the URL its
 * buttons use.
 */
package toolkit.downloaderfortumblr.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.model.SelectableItem;
import toolkit.downloaderfortumblr.helperclass.BatchSpin.BatchSpinView;
import toolkit.downloaderfortumblr.helperclass.Webview.SWebView;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.AnimationHolder;
import toolkit.downloaderfortumblr.service.AutoDownloadService;

/**
 * Acts as its own View.OnClickListener, so one onClick switch serves the image-list, history and
 * video-dialog views registered at the end of onCreate.
 */
public class BatchSaveActivity extends AppCompatActivity implements View.OnClickListener {

    //region Global Variables
    public static BatchSaveActivity instance;
    PostDatabase dbHelper;

    SWebView webView;
    BatchSpinView progressView;
    AnimationHolder animations;
    TextView imageCountView;
    ImageView backButton, nextButton;

    /**
     * Last value passed to onWindowFocusChanged; a boxed Boolean, so it is null until the first
     * focus change.
     */
    Boolean windowFocused;
    /**
     * URL taken from the last alert that opened the video dialog; the Watch and Download buttons
     * read it, and it is null before any such alert.
     */
    String currentUrl;
    /**
     * Set by logout so that the next onPageFinished clears the WebView history instead of running
     * the page script, leaving no back step into the previous session.
     */
    boolean clearHistoryPending = false;
    /**
     * Loading progress (0 to 100), written by onProgressChanged.
     */
    int progress;
    /**
     * Image paths from the page script, free of repeats; replaced on each images alert and emptied
     * on every navigation in shouldOverrideUrlLoading.
     */
    ArrayList<SelectableItem> imageList = new ArrayList<>();

    /**
     * videoDialogVisible lets onBackPressed close the video dialog before it touches the WebView
     * history.
     */
    Boolean isFirstLoad = true, videoDialogVisible = false;
    InterstitialAd interstitialAd;
    //endregion

    //region OnCreate
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_save);
        // The static field points at the most recently created instance.
        instance = this;

        dbHelper = new PostDatabase(getApplicationContext());
        animations = new AnimationHolder(getApplicationContext());
        backButton = (ImageView) findViewById(R.id.BTNBack);
        nextButton = (ImageView) findViewById(R.id.BTNNext);


        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from Lollipop on, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent status flag cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // Built only to run its constructor; the instance is not kept.
        new StorageManager(getApplicationContext());

        // The interstitial is loaded here so that it may be ready by the time the download menu
        // item is tapped.
        interstitialAd = new InterstitialAd(this);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.setAdUnitId(getString(R.string.browse_download_button));
        interstitialAd.loadAd(adRequest);


        // Opening DownloadsActivity from onAdClosed delays that screen until the user dismisses
        // the ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                startActivity(new Intent(BatchSaveActivity.this, DownloadsActivity.class));
                super.onAdClosed();
            }
        });


        webView = (SWebView) findViewById(R.id.WVBatch);
        progressView = (BatchSpinView) findViewById(R.id.Progress);
        imageCountView = (TextView) findViewById(R.id.TVImageCount);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // JavaScript is needed for the page script and for the alerts that carry its results back.
        webView.getSettings().setJavaScriptEnabled(true);


        // KitKat and later render the WebView on a hardware layer; older versions use a software
        // layer with high render priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        WebChromeClient webChromeClient = new WebChromeClient() {
       /*
       We have to alert the message to get it in Java code
       */
            @Override
            public boolean onJsAlert(final WebView view, String url, String message, JsResult result) {
                // A null message is just confirmed. Otherwise it is one of three kinds: the
                // literal "clicked", which runs the page script again after 2000 ms; a JSON object
                // with an images array; or a plain URL, which makes the JSONObject constructor
                // throw and is then routed by substring in the catch block.
                if (message == null) {
                    result.confirm();
                } else {
                    if (message.equals("clicked")) {

                        // The Handler is created on the thread that calls onJsAlert, and
                        // injectImageScript runs there after the 2000 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                injectImageScript(view);
                            }
                        }, 2000);
                    } else {
                        try {
                            // Every message that is not "clicked" is logged before it is parsed.
                            Log.e("msg", message);

                            JSONObject response = new JSONObject(message);
                            if (response.has("images")) {
                                // Each images message replaces the list rather than adding to it,
                                // so the count follows the latest scan. containsImageUrl drops
                                // repeats within the message: paths [a, b, a] give two items.
                                imageList.clear();
                                JSONArray array = response.getJSONArray("images");
                                for (int i = 0; i < array.length(); i++) {
                                    // An entry without imagePath throws JSONException partway
                                    // through the loop. The items added so far stay, and control
                                    // passes to the URL checks below.
                                    String imagePath = array.getJSONObject(i).getString("imagePath");

                                    if (!containsImageUrl(imagePath)) {
                                        SelectableItem item = new SelectableItem(imagePath);
                                        imageList.add(item);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            // Only three URL patterns are handled, and any other message is
                            // ignored. The first is loaded in the WebView itself; the other two
                            // store the URL in currentUrl and open the video dialog.
                            if (message.contains("https://www.youtube.com/")) {
                                webView.loadUrl(message);
                            }
                            else if (message.contains("https://instagram.com/p/")) {
                                currentUrl = message;
                                showVideoDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                            } else if (message.contains("/video_file/t:")) {
                                currentUrl = message;
                                showVideoDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                            }
                        }
                    }

                    // The count is refreshed after every non-null message, including "clicked" and
                    // URL messages.
                    imageCountView.setText("" + imageList.size());
                    result.confirm();
                }
                // Returning true stops the WebView from showing its own alert dialog. The confirm
                // calls above release the page script, which waits until the JsResult is handled.
                return true;
            }

            // Only stores the value; nothing is drawn from it here.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress = newProgress;
            }
        };

        webView.setWebChromeClient(webChromeClient);
        // Starts at the login page; logout loads the same URL again.
        webView.loadUrl("https://www.tumblr.com/login");


        webView.setWebViewClient(new BatchWebViewClient());
        // Tells a tap from a drag. The slop is 20 dp, so at a density of 2.0 the finger may move
        // up to 40 pixels on either axis and still count as a tap.
        webView.setOnTouchListener(new View.OnTouchListener() {
            private final float touchSlop = 20 * getResources().getDisplayMetrics().density;

            private boolean moved;
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new gesture resets the moved flag and the start point.
                        moved = false;
                        downX = event.getX();
                        downY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                            moved = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Only a tap without movement is checked. A drag or scroll never brings up
                        // the save dialog.
                        if (!moved) {
                            WebView.HitTestResult result = webView.getHitTestResult();
                            if (result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                                final String imageUrl = result.getExtra();

                                // The file name comes from the last path segment, and the
                                // extension is the text after its last dot: "photo_500.jpg" gives
                                // "jpg". With no dot, lastIndexOf gives -1 and the whole name is
                                // used. A query string stays attached, so "a.jpg?x=1" gives
                                // "jpg?x=1", which fails the list check.
                                String filename = new File(imageUrl).getName();
                                String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                                // The length test turns away one-character extensions before the
                                // resource list is consulted.
                                if (extension != null && extension.length() > 1 && isImageFile(getApplicationContext(), filename)) {

                                    // Images whose URL contains any of these three substrings are
                                    // not offered for saving.
                                    if (!imageUrl.contains("scontent.cdninstagram.com")) {

                                        if (!imageUrl.contains("hqdefault")) {
                                            if (!imageUrl.contains("_frame3")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(BatchSaveActivity.this);
                                                builder.setMessage("Are you sure you want to save this photo?");
                                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        Intent intent = new Intent(BatchSaveActivity.this, AutoDownloadService.class);
                                                        intent.putExtra("Download_Url", imageUrl);
                                                        // Casting the millisecond clock to int keeps its low
                                                        // 32 bits. The id may be negative, but two taps at
                                                        // least a millisecond apart get different ids.
                                                        intent.putExtra("Download_Id", (int) System.currentTimeMillis());
                                                        intent.putExtra("itsVideo", false);
                                                        startService(intent);
                                                    }
                                                });

                                                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                    }
                                                });
                                                builder.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                // Returning false lets the WebView still handle every touch, so scrolling, zooming
                // and links keep working.
                return false;
            }
        });


        // Registers all eight views with the shared onClick below. LLVideoDialog has no case
        // there, so a tap on it has no effect.
        findViewById(R.id.FLImageList).setOnClickListener(this);
        findViewById(R.id.TVVWatch).setOnClickListener(this);
        findViewById(R.id.TVVDownload).setOnClickListener(this);
        findViewById(R.id.TVVCancle).setOnClickListener(this);
        findViewById(R.id.LLVideoDialogMain).setOnClickListener(this);
        findViewById(R.id.LLVideoDialog).setOnClickListener(this);
        findViewById(R.id.FLBack).setOnClickListener(this);
        findViewById(R.id.FLNext).setOnClickListener(this);
    }

    /**
     * Runs the page script through a javascript: URL on the given view. Its results arrive only as
     * alerts handled in onJsAlert. It runs after each finished page, except the first one after
     * logout, and again 2000 ms after a "clicked" alert.
     */
    private void injectImageScript(WebView view) {
        view.loadUrl("javascript:var _0x9235=[\"\\x69\\x6D\\x67\",\"\\x67\\x65\\x74\\x45\\x6C\\x65\\x6D\\x65\\x6E\\x74\\x73\\x42\\x79\\x54\\x61\\x67\\x4E\\x61\\x6D\\x65\",\"\\x6C\\x65\\x6E\\x67\\x74\\x68\",\"\\x73\\x72\\x63\",\"\\x70\\x75\\x73\\x68\",\"\\x69\\x6D\\x61\\x67\\x65\\x73\",\"\\x73\\x74\\x72\\x69\\x6E\\x67\\x69\\x66\\x79\",\"\\x6D\\x68\\x5F\\x70\\x6F\\x73\\x74\\x5F\\x6D\\x65\\x64\\x69\\x61\\x20\\x6D\\x65\\x64\\x69\\x61\\x20\\x70\\x68\\x6F\\x74\\x6F\",\"\\x67\\x65\\x74\\x45\\x6C\\x65\\x6D\\x65\\x6E\\x74\\x73\\x42\\x79\\x43\\x6C\\x61\\x73\\x73\\x4E\\x61\\x6D\\x65\",\"\\x73\\x74\\x79\\x6C\\x65\",\"\\x76\\x69\\x73\\x69\\x62\\x69\\x6C\\x69\\x74\\x79\\x3A\\x20\\x76\\x69\\x73\\x69\\x62\\x6C\\x65\",\"\\x73\\x65\\x74\\x41\\x74\\x74\\x72\\x69\\x62\\x75\\x74\\x65\",\"\\x6D\\x68\\x5F\\x70\\x6F\\x73\\x74\\x5F\\x6D\\x65\\x64\\x69\\x61\\x20\\x6D\\x65\\x64\\x69\\x61\\x20\\x76\\x69\\x64\\x65\\x6F\",\"\\x61\",\"\\x68\\x72\\x65\\x66\",\"\\x69\\x64\",\"\\x72\\x65\\x6D\\x6F\\x76\\x65\\x41\\x74\\x74\\x72\\x69\\x62\\x75\\x74\\x65\",\"\\x63\\x6C\\x69\\x63\\x6B\",\"\\x61\\x64\\x64\\x45\\x76\\x65\\x6E\\x74\\x4C\\x69\\x73\\x74\\x65\\x6E\\x65\\x72\",\"\\x6A\\x61\\x76\\x61\\x73\\x63\\x72\\x69\\x70\\x74\\x3A\\x6C\\x6F\\x61\\x64\\x5F\\x6E\\x65\\x78\\x74\\x5F\\x70\\x61\\x67\\x65\\x28\\x29\\x3B\",\"\\x63\\x6C\\x69\\x63\\x6B\\x65\\x64\"];var x=document[_0x9235[1]](_0x9235[0]);if(x[_0x9235[2]]> 0){var imgArr={images:[]};for(var i=0;i< x[_0x9235[2]];i++){imgArr[_0x9235[5]][_0x9235[4]]({\"\\x69\\x6D\\x61\\x67\\x65\\x50\\x61\\x74\\x68\":x[i][_0x9235[3]]})};var imgString=JSON[_0x9235[6]](imgArr);alert(imgString)};var gifv=document[_0x9235[8]](_0x9235[7]);for(var z=0;z< gifv[_0x9235[2]];z++){gifv[z][_0x9235[11]](_0x9235[9],_0x9235[10])};var container=document[_0x9235[8]](_0x9235[12]);var vidarr=[];for(var v=0;v< container[_0x9235[2]];v++){var a=container[v][_0x9235[1]](_0x9235[13])[0];var t=a[_0x9235[14]];vidarr[v]= t;a[_0x9235[15]]= v;a[_0x9235[16]](_0x9235[14]);a[_0x9235[18]](_0x9235[17],function(){var _0x4ad0xc=this[_0x9235[15]];alert(vidarr[_0x4ad0xc])},false)};var load=document[_0x9235[1]](_0x9235[13]);for(var aa=0;aa< load[_0x9235[2]];aa++){if(load[aa][_0x9235[14]]== _0x9235[19]){alert(load[aa][_0x9235[14]]);load[aa][_0x9235[18]](_0x9235[17],function(){alert(_0x9235[20])},false)}}");
    }

    /**
     * Starts the fade on the container and the zoom on the dialog, then hides the dialog after 100
     * ms. The flag is cleared at once, so a following back press goes to the WebView history.
     */
    private void animateOutDialog(int containerId, final int dialogId) {
        findViewById(containerId).startAnimation(animations.fadeOut);
        findViewById(dialogId).startAnimation(animations.zoomOut);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(dialogId).setVisibility(View.GONE);
            }
        }, 100);
        videoDialogVisible = false;
    }

    /**
     * The dialog is made visible before its animation starts, since an animation on a GONE view is
     * not seen.
     */
    private void showVideoDialog(int containerId, final int dialogId) {
        videoDialogVisible = true;
        findViewById(dialogId).setVisibility(View.VISIBLE);
        findViewById(dialogId).startAnimation(animations.zoomIn);
        findViewById(containerId).startAnimation(animations.fadeIn);
    }

    /**
     * Lower-cases the text after the last dot and looks it up in the image_types string array.
     * "photo.JPG" is checked as "jpg"; a path without a dot is checked whole.
     */
    public static boolean isImageFile(Context context, String path) {

        String extension = path.substring(path.lastIndexOf(".") + 1, path.length());
        extension = extension.toLowerCase();
        List<String> imageTypes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.image_types)));

        return imageTypes.contains(extension);
    }

    /**
     * Linear scan by exact string equality. Rebuilding a list of n images therefore costs on the
     * order of n squared comparisons.
     */
    public boolean containsImageUrl(String link) {
        boolean found = false;
        for (SelectableItem item : imageList) {
            if (item.getPath().equals(link)) {
                found = true;
                break;
            }
        }
        return found;
    }
    //endregion

    //region OnResume

    @Override
    protected void onResume() {
        // Passes the lifecycle on so the WebView can pause and resume its own processing along
        // with the activity.
        if (webView != null) webView.onResume();
        super.onResume();
    }

    //endregion

    //region OnPause
    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }
    //endregion

    //region OnClick
    @Override
    public void onClick(View view) {
        // Built once for every click but used only by the Download case, which adds its extras
        // just before startService.
        final Intent serviceIntent = new Intent(BatchSaveActivity.this, AutoDownloadService.class);
        switch (view.getId()) {

            case R.id.FLImageList:
                startActivity(new Intent(BatchSaveActivity.this, DetectImageListActivity.class));
                break;
            case R.id.FLBack:
                // Back and Next move only when the history allows it. BatchWebViewClient also
                // disables these views when the history does not.
                if (webView.canGoBack()) webView.goBack();
                break;
            case R.id.FLNext:
                if (webView.canGoForward()) webView.goForward();
                break;
            case R.id.TVVWatch:
                // The dialog closes first. For post-page URLs, the page is fetched with Jsoup in
                // the background and the content of its og:video meta tag is played. Any other URL
                // is passed to the player unchanged.
                animateOutDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                if (currentUrl.contains("https://instagram.com/p/")) {
                    // Not cancelable, so the user waits until the lookup returns and the dialog is
                    // dismissed in onPostExecute.
                    final ProgressDialog pDialog = new ProgressDialog(BatchSaveActivity.this);
                    pDialog.setCancelable(false);
                    pDialog.setMessage("Please wait..");
                    pDialog.show();
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            try {
                                // A missing tag makes get(0) throw IndexOutOfBoundsException. Like
                                // a network failure, it ends in null and a "Video not found"
                                // toast.
                                Document doc = Jsoup.connect(currentUrl).get();
                                return doc.select("meta[property=og:video]").get(0).attr("content");
                            } catch (IOException | IndexOutOfBoundsException e) {
                                // No page, or no video on it: null tells onPostExecute.
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String videoUrl) {
                            pDialog.dismiss();
                            if (videoUrl == null) {
                                Toast.makeText(BatchSaveActivity.this, "Video not found", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent(BatchSaveActivity.this, VideoPlayerActivity.class);
                            intent.putExtra("Video_Url", videoUrl);
                            startActivity(intent);
                            super.onPostExecute(videoUrl);
                        }
                    }.execute();
                } else {
                    Intent intent = new Intent(BatchSaveActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("Video_Url", currentUrl);
                    startActivity(intent);
                }
                break;
            case R.id.TVVDownload:
                animateOutDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);

                // Download runs the same og:video lookup as Watch, but shows its progress dialog
                // from onPreExecute, which runs on the main thread before the background work
                // starts.
                if (currentUrl.contains("https://instagram.com/p/")) {
                    new AsyncTask<Void, Void, String>() {
                        ProgressDialog dialog;

                        @Override
                        protected String doInBackground(Void... voids) {
                            try {
                                Document doc = Jsoup.connect(currentUrl).get();
                                return doc.select("meta[property=og:video]").get(0).attr("content");
                            } catch (IOException | IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute() {
                            dialog = new ProgressDialog(BatchSaveActivity.this);
                            dialog.setMessage("Please wait..");
                            dialog.show();
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(String videoUrl) {
                            dialog.dismiss();
                            if (videoUrl == null) {
                                Toast.makeText(BatchSaveActivity.this, "Video not found", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // serviceIntent is the final local built at the top of onClick and
                            // captured by this task.
                            serviceIntent.putExtra("Download_Url", videoUrl);
                            serviceIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                            serviceIntent.putExtra("itsVideo", true);
                            startService(serviceIntent);
                        }
                    }.execute();

                } else {
                    // Other dialog URLs get ".mp4" appended: ".../video_file/t:X/123" becomes
                    // ".../video_file/t:X/123.mp4". URLs that matched the first pattern in
                    // onJsAlert never reach here, because they are loaded in the WebView instead.
                    String videoUrl = currentUrl + ".mp4";
                    serviceIntent.putExtra("Download_Url", videoUrl);
                    serviceIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                    serviceIntent.putExtra("itsVideo", true);
                    startService(serviceIntent);
                }
                break;

            // Cancel and a tap on the dialog's main view both just close the dialog.
            case R.id.TVVCancle:
                animateOutDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);

                break;
            case R.id.LLVideoDialogMain:
                animateOutDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
                break;
        }
    }
    //endregion

    //region OnBackPressed
    @Override
    public void onBackPressed() {
        // Back closes the video dialog first, then steps back through the WebView history, and
        // only then leaves the activity.
        if (videoDialogVisible) {
            animateOutDialog(R.id.LLVideoDialog, R.id.LLVideoDialogMain);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_batch_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes the activity outright, with no history walk.
                finish();
                break;
            case R.id.menu_download:
                // When the ad is loaded, showing it defers DownloadsActivity to onAdClosed. In
                // every other case, the downloads screen opens at once.
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        startActivity(new Intent(BatchSaveActivity.this, DownloadsActivity.class));
                    }

                } else
                    startActivity(new Intent(BatchSaveActivity.this, DownloadsActivity.class));
                break;
            case R.id.menu_logout:
                AlertDialog.Builder alert = new AlertDialog.Builder(BatchSaveActivity.this);
                alert.setMessage("Are you sure you want to logout?");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Clearing every cookie ends the web session. The flag is set before the
                        // login page loads, so that page's onPageFinished clears the history.
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.removeAllCookie();
                        clearHistoryPending = true;

                        webView.loadUrl("https://www.tumblr.com/login");
                    }
                });
                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                });
                alert.show();


                break;
        }

        // Every item, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region OnDestroy
    @Override
    protected void onDestroy() {
        // Destroying the WebView releases its resources along with the activity.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
    //endregion

    //region WindowFocus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }
    //endregion

    //region WebViewClient
    private class BatchWebViewClient extends WebViewClient {

        /**
         * Called for every resource the page loads, so the arrows are refreshed many times during
         * one page. The enabled state and the arrow image always change together.
         */
        @Override
        public void onLoadResource(WebView view, String url) {

            findViewById(R.id.FLNext).setEnabled(view.canGoForward());
            findViewById(R.id.FLBack).setEnabled(view.canGoBack());
            backButton.setImageResource(view.canGoBack() ? R.drawable.batch_left_arrow : R.drawable.batch_left_arrow_disable);
            nextButton.setImageResource(view.canGoForward() ? R.drawable.batch_right_arrow : R.drawable.batch_right_arrow_disable);
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {

            // After logout, only the first finished page clears the history and skips the page
            // script. Pages after it are scanned as usual.
            if (clearHistoryPending) {
                clearHistoryPending = false;
                view.clearHistory();
            } else {
                injectImageScript(view);
            }
            // The spinner shown in onPageStarted is hidden and the page is revealed once loading
            // finishes.
            progressView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The page stays hidden behind the spinner until onPageFinished.
            view.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only a URL containing all three substrings takes the first branch: the current load
            // stops and false leaves the URL to the WebView. Every other URL is loaded through
            // view.loadUrl and imageList is emptied. The count label keeps its old number until
            // the next alert.
            if (url.contains("https://instagram.com/p/") && url.contains("/video_file/t:") && url.contains("https:vt.media.tum")) {
                webView.stopLoading();
                return false;
            } else {
                view.loadUrl(url);
                imageList.clear();
                return true;
            }
        }
    }
    //endregion
}
