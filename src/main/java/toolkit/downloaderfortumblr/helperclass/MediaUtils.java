/*
 * Builds and launches Android intents for sharing saved media and opening a video, and registers
 * downloaded files with the media store. Saved files come in as StoredPath objects. Their
 * mdPermission flag decides whether the path is parsed as a document URI or wrapped as a file
 * through the FileProvider authority, which is the package name plus ".provider". Each method
 * works only from its arguments and the given Context.
 */
package toolkit.downloaderfortumblr.helperclass;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.model.StoredPath;

/**
 * Static helpers for sharing, media registration and animation. screenWidth and dialogShown are
 * process-wide shared state.
 */
public class MediaUtils {

    public static int screenWidth;
    public static Boolean dialogShown = false;

    /**
     * Linear scan that returns the first stored path containing the last segment of fileName, or
     * null when none match. The test is a substring match: "/x/a.jpg" reduces to "a.jpg", which
     * matches ".../photos/a.jpg" and also ".../photos/ba.jpg".
     */
    public static StoredPath findByFileName(ArrayList<StoredPath> paths, String fileName) {

        for (int i = 0; i < paths.size(); i++) {
            StoredPath storedPath = paths.get(i);
            if (storedPath.getPath().contains(new File(fileName).getName())) {
                return storedPath;
            }
        }
        return null;
    }

    /**
     * Tries the app URI scheme first. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the same video opens as a web URL instead. NEW_TASK lets a
     * non-activity Context start either one.
     */
    public static void openYoutubeVideo(Context context) {

        Intent appIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:bmdzeBkdbXg"));
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=bmdzeBkdbXg"));
        webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(appIntent);
        } catch (ActivityNotFoundException exception){
            context.startActivity(webIntent);
        }
    }

    public static void scanMedia(Context context, String path) {
        Uri file = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);

        // On API 20 and later the file is inserted into MediaStore directly. The type comes from a
        // substring test on the whole path, checked for video first. A path containing both "mp4"
        // and "jpg" is registered as video, and a path matching neither is not registered at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                if (path.contains("mp4") || path.contains("mkv")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, path);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                    // DATE_ADDED is in seconds, so milliseconds are divided by 1000.
                    values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                } else if (path.contains("jpg") || path.contains("png") || path.contains("gif")) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, path);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (IllegalArgumentException e) {
                // Android 10 and later refuse a _data column from apps; the scanner is asked
                // instead, so the caller's recording of the file still runs.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 the scan URI is attached via setData. The branch for older versions passes
            // it through the constructor, which sets the same data.
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(file);
            context.sendBroadcast(scanFileIntent);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file));
        }
    }

    /**
     * A null mdPermission throws NullPointerException when unboxed here. Document-mode paths are
     * already content URIs. File paths go through FileProvider, which throws
     * IllegalArgumentException for files outside its configured roots. The read-permission flag
     * lets the chosen app open the URI.
     */
    public static void shareMedia(Context context, StoredPath mPath, boolean itsVideo) {
        Uri sharingUri = null;

        if (mPath.getMdPermission()) {
            DocumentFile doc = DocumentFile.fromSingleUri(context, Uri.parse(mPath.getPath()));
            sharingUri = doc.getUri();
        } else sharingUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(mPath.getPath()));

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "TumblrSave By Toolkit");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, sharingUri);
        if (itsVideo) {
            sharingIntent.setType("video/*");
            context.startActivity(Intent.createChooser(sharingIntent, "Share Video"));
        } else {
            sharingIntent.setType("image/*");
            context.startActivity(Intent.createChooser(sharingIntent, "Share Image"));
        }
    }

    /**
     * loadAnimation inflates a new Animation on each call, so two views animated at once do not
     * share one instance.
     */
    public static void animateView(View v) {
        Animation animgrow = AnimationUtils.loadAnimation(v.getContext(), R.anim.scale);
        v.startAnimation(animgrow);
    }

    /**
     * Resolves the URI the same way as shareMedia, but targets a single app package with no
     * chooser. If that app is not installed, startActivity throws ActivityNotFoundException to the
     * caller.
     */
    public static void shareToTumblr(Context context, StoredPath selectedPath, boolean itsVideo) {
        Uri sharingUri = null;

        if (selectedPath.getMdPermission()) {
            DocumentFile doc = DocumentFile.fromSingleUri(context, Uri.parse(selectedPath.getPath()));
            sharingUri = doc.getUri();
        } else sharingUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(selectedPath.getPath()));
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        if (itsVideo) sharingIntent.setType("video/*");
        else sharingIntent.setType("image/*");
        sharingIntent.setPackage("com.tumblr");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, sharingUri);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(sharingIntent);
    }

}
