/*
 * Watches the clipboard while the service exists and turns a newly copied page URL into stored
 * posts and, optionally, downloads. A clipboard change runs checkClipboard, which filters the text
 * against the last handled URL kept in shared preferences and against the post URLs already in
 * PostDatabase, then starts a PageParseThread. That thread fetches the page with Jsoup and builds
 * Post records from its ld+json data or, failing that, from its og:image tag. It inserts the
 * posts, sends a local "Auto_Update_Ui" broadcast and, when the auto-download flag is on, starts
 * AutoDownloadService with each media URL. The start and stop actions in onStartCommand set that
 * flag and the foreground notification.
 */
package toolkit.downloaderfortumblr.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.json.JSONArray;
import org.json.JSONObject;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.model.Post;

public class AutoService extends Service {

    public AutoService() {
    }
    /**
     * Any exception from checkClipboard is swallowed, so a null clip or a clip without text just
     * ends the check.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    try {
                        checkClipboard();
                    }catch (Exception e){
                    }

                }
            };
    /**
     * The suffix tests are exact and case-sensitive, so a URL with a query string after the
     * extension, or an upper-case extension, matches none of them.
     */
    public static Boolean isGifUrl(String url){
        return url.endsWith(".gif");
    }
    /**
     * Linear scan comparing the URL for exact string equality with each stored post URL; an empty
     * list means the URL counts as new.
     */
    private Boolean isNewUrl(ArrayList<Post> posts, String url){
        for (int i=0; i<posts.size();i++){
            if (posts.get(i).getPostUrl().equals(url)){
                return false;
            }
        }
        return true;
    }
    public static Boolean isMp4Url(String url){
        return url.endsWith(".mp4");
    }
    public static Boolean isImageUrl(String url){
        return url.endsWith(".png")||url.endsWith(".jpg")||url.endsWith(".jpeg");
    }
    /**
     * A copied text is handled only if it differs from the value saved under "Old_key", passes
     * URLUtil.isValidUrl and matches no stored post URL. Only then is it saved and handed to a
     * parsing thread, which keeps the network fetch out of this method.
     */
    private void checkClipboard(){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is read, as text.
        String url = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
        SharedPreferences sharedPreferences = getSharedPreferences("Old_name",MODE_PRIVATE);
        String name = sharedPreferences.getString("Old_key","");
        assert url != null;
        if (!url.equals(name)) {
            if (URLUtil.isValidUrl(url)){
                PostDatabase postDatabase = new PostDatabase(getApplicationContext());
                ArrayList<Post> posts = postDatabase.getPosts();
                if (!isNewUrl(posts,url)){
                    return;
                }
                // The URL is saved before parsing, so copying it again later is skipped even if
                // the parse stores no post.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Old_key", url);
                editor.apply();
                PageParseThread pageParseThread = new PageParseThread(url);
                pageParseThread.start();
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Registering here and removing in onDestroy tie the listening to the service's lifetime.
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // A missing action changes nothing; the NullPointerException from a null intent after
            // a sticky restart is caught.
            if (intent.getAction() != null) {
                StorageManager storageManager = new StorageManager(getApplicationContext());
                if (intent.getAction().equals("Start.auto.Download.Service")) {
                    // The flag is kept through StorageManager, and PageParseThread checks it
                    // before starting downloads.
                    storageManager.setAutoServiceEnabled(true);
                    Toast.makeText(this, "Tumblrsave service started", Toast.LENGTH_SHORT).show();
                    Intent homeIntent = new Intent(this, HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Tapping the ongoing notification opens HomeActivity in a cleared task.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, homeIntent, 0);
                    Notification serviceNotification = new Notification.Builder(getApplicationContext())
                            .setContentTitle("Tumblrsave")
                            .setTicker("Tumblrsave service on")
                            .setContentText("Service is on. Copy Share Url to instant download")
                            .setSmallIcon(R.drawable.noti_service)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true).build();
                    // run in the foreground with notification id 1100
                    startForeground(1100, serviceNotification);
                } else if (intent.getAction().equals("Stop.auto.Download.Service")) {
                    // Clearing the flag stops automatic downloads, but the clipboard listener
                    // stays registered, so copied pages are still parsed and stored.
                    storageManager.setAutoServiceEnabled(false);
                    stopForeground(true);
                    // This start intent has no action, so onStartCommand ignores it, and the
                    // service keeps running in the background.
                    Intent restartIntent = new Intent(this, AutoService.class);
                    startService(restartIntent);
                }
            }
        }catch (NullPointerException e){

        }
        return START_STICKY;
    }
    /**
     * Parses one copied URL. The StorageManager is created at construction and read after parsing
     * to decide whether to download.
     */
    private class PageParseThread extends Thread{
        String url;
        StorageManager storage;
        PageParseThread(String url){
            this.url = url;
            storage = new StorageManager(getApplicationContext());
        }
        @Override
        public void run() {
            try {
                // A blocking fetch and HTML parse. A failure here, or a page without an ld+json
                // script, ends the thread through the outer catch with nothing stored; get(0)
                // takes only the first matching script.
                Document pageDocument = Jsoup.connect(url).get();
                String jsonString = pageDocument.select("script[type=application/ld+json]").get(0).html();
                Log.e("Json", jsonString);
                // Parsed outside the inner try, so the og:image fallback can still read "author",
                // "url" and "articleBody" from it.
                JSONObject jsonObject = new JSONObject(jsonString);
                // Any exception in the ld+json path, such as a missing "image", "author" or "url"
                // key, diverts to the og:image fallback. Posts already inserted for earlier list
                // items stay stored.
                try {
                    // An "image" value containing "@list" is read as an object holding an array of
                    // media URLs, and one post is stored per item. The type flags below come from
                    // each item's URL.
                    if (jsonObject.getString("image").contains("@list")){
                        JSONArray images = new JSONArray(new JSONObject(jsonObject.getString("image")).getString("@list"));
                        Log.e("IMAGES",String.valueOf(images));
                        for (int i=0;i<images.length();i++) {
                            Post post = new Post();
                            post.setUsername(jsonObject.getString("author"));
                            post.setPostUrl(jsonObject.getString("url"));
                            post.setImageFlag(isImageUrl(images.get(i).toString()));
                            post.setGifFlag(isGifUrl(images.get(i).toString()));
                            post.setVideoFlag(isMp4Url(images.get(i).toString()));
                            post.setMediaUrl(images.get(i).toString());
                            try {
                                // "articleBody" is optional; without it the caption is the empty
                                // string.
                                post.setCaption(jsonObject.getString("articleBody"));
                            } catch (Exception e) {
                                post.setCaption("");
                            }
                            // The profile picture is the page's shortcut icon; a page without one
                            // throws, which sends control to the fallback.
                            post.setProfilePic(pageDocument.select("link[rel=shortcut icon]").get(0).attr("href"));
                            PostDatabase postDatabase = new PostDatabase(getApplicationContext());
                            // Each list item becomes its own database row, followed by its own UI
                            // broadcast and, when enabled, its own download.
                            postDatabase.insertPost(post);

                            Intent intent = new Intent();
                            intent.setAction("Auto_Update_Ui");
                            // A local broadcast with no extras, so receivers learn only that posts
                            // changed.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            if (storage.getAutoServiceEnabled()) {
                                Intent downloadIntent = new Intent(getApplicationContext(), AutoDownloadService.class);
                                downloadIntent.putExtra("Download_Url", post.getMediaUrl());
                                // The clock is truncated to int and used as the notification id,
                                // so downloads started in different milliseconds get separate
                                // notifications.
                                downloadIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                                // The broadcast intent built above has no "itsVideo" extra, so the
                                // value passed is the default, post.isVideoFlag().
                                downloadIntent.putExtra("itsVideo", intent.getBooleanExtra("itsVideo", post.isVideoFlag()));
                                startService(downloadIntent);
                            }
                        }
                    }else {
                        // Single-media case: "image" is taken as one URL and classified by its
                        // extension.
                        Post post = new Post();
                        post.setUsername(jsonObject.getString("author"));
                        post.setPostUrl(jsonObject.getString("url"));
                        post.setImageFlag(isImageUrl(jsonObject.getString("image")));
                        post.setGifFlag(isGifUrl(jsonObject.getString("image")));
                        post.setVideoFlag(isMp4Url(jsonObject.getString("image")));
                        post.setMediaUrl(jsonObject.getString("image"));
                        try {
                            post.setCaption(jsonObject.getString("articleBody"));
                        } catch (Exception e) {
                            post.setCaption("");
                        }
                        post.setProfilePic(pageDocument.select("link[rel=shortcut icon]").get(0).attr("href"));
                        PostDatabase postDatabase = new PostDatabase(getApplicationContext());
                        postDatabase.insertPost(post);

                        Intent intent = new Intent();
                        intent.setAction("Auto_Update_Ui");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        if (storage.getAutoServiceEnabled()) {
                            Intent downloadIntent = new Intent(getApplicationContext(), AutoDownloadService.class);
                            downloadIntent.putExtra("Download_Url", post.getMediaUrl());
                            downloadIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                            downloadIntent.putExtra("itsVideo", intent.getBooleanExtra("itsVideo", post.isVideoFlag()));
                            startService(downloadIntent);
                        }
                    }
                }catch (Exception e){
                    try {
                        // The fallback reads the first og:image meta tag. A thumbnail containing
                        // "_smart1" is treated as a video still, and one containing "instagram" as
                        // an embed.
                        String thumbUrl = pageDocument.select("meta[property=og:image]").get(0).attr("content");
                        if (thumbUrl.contains("_smart1")) {
                            String videoUrl = thumbUrl.replace("78.media.tumblr.com", "vt.media.tumblr.com").replace(".jpg", ".mp4").replace("_smart1", "");
                            Post post = new Post();
                            post.setUsername(jsonObject.getString("author"));
                            post.setPostUrl(jsonObject.getString("url"));
                            post.setImageFlag(isImageUrl(videoUrl));
                            post.setGifFlag(isGifUrl(videoUrl));
                            post.setVideoFlag(isMp4Url(videoUrl));
                            post.setMediaUrl(videoUrl);
                            try {
                                post.setCaption(jsonObject.getString("articleBody"));
                            } catch (Exception e2) {
                                post.setCaption("");
                            }
                            // The og:image URL is kept as the video thumbnail.
                            post.setVideoThumb(thumbUrl);
                            post.setProfilePic(pageDocument.select("link[rel=shortcut icon]").get(0).attr("href"));
                            PostDatabase postDatabase = new PostDatabase(getApplicationContext());
                            postDatabase.insertPost(post);

                            Intent intent = new Intent();
                            intent.setAction("Auto_Update_Ui");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            if (storage.getAutoServiceEnabled()) {
                                Intent downloadIntent = new Intent(getApplicationContext(), AutoDownloadService.class);
                                downloadIntent.putExtra("Download_Url", post.getMediaUrl());
                                downloadIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                                downloadIntent.putExtra("itsVideo", intent.getBooleanExtra("itsVideo", post.isVideoFlag()));
                                startService(downloadIntent);
                            }
                        }else if (thumbUrl.contains("instagram")){
                            // Instagram embed: the href of the first link in the first blockquote
                            // is fetched as a second page on this same thread, and that page's
                            // og:video content becomes the media URL.
                            String instaUrl = pageDocument.getElementsByTag("blockquote").get(0).getElementsByTag("a").get(0).attr("href");
                            Document instaDocument=Jsoup.connect(instaUrl).get();
                            String mediaUrl=instaDocument.select("meta[property=og:video]").get(0).attr("content");

                            Post post = new Post();
                            post.setUsername(jsonObject.getString("author"));
                            post.setPostUrl(jsonObject.getString("url"));
                            post.setImageFlag(isImageUrl(mediaUrl));
                            post.setGifFlag(isGifUrl(mediaUrl));
                            post.setVideoFlag(isMp4Url(mediaUrl));
                            post.setMediaUrl(mediaUrl);
                            try {
                                post.setCaption(jsonObject.getString("articleBody"));
                            } catch (Exception e2) {
                                post.setCaption("");
                            }
                            post.setVideoThumb(thumbUrl);
                            post.setProfilePic(pageDocument.select("link[rel=shortcut icon]").get(0).attr("href"));
                            PostDatabase postDatabase = new PostDatabase(getApplicationContext());
                            postDatabase.insertPost(post);

                            Intent intent = new Intent();
                            intent.setAction("Auto_Update_Ui");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            if (storage.getAutoServiceEnabled()) {
                                Intent downloadIntent = new Intent(getApplicationContext(), AutoDownloadService.class);
                                downloadIntent.putExtra("Download_Url", post.getMediaUrl());
                                downloadIntent.putExtra("Download_Id", (int) System.currentTimeMillis());
                                downloadIntent.putExtra("itsVideo", intent.getBooleanExtra("itsVideo", post.isVideoFlag()));
                                startService(downloadIntent);
                            }
                        }
                    }catch (Exception e2){
                        // A thumbnail matching neither pattern stores nothing, and failures in the
                        // fallback are only logged.
                        e2.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Thread.run does nothing here, because the thread was created without a Runnable.
            super.run();
        }
    }


}
