/*
 * Downloads one media URL per start request, each on its own thread, into either the public photos
 * and videos directories or a user-picked SD-card folder, and resumes a partial file with an HTTP
 * Range request. onStartCommand hands the start intent to a new DownloadThread, which reads the
 * extras "Download_Url", "Download_Id" and "itsVideo". The thread shows a notification under that
 * id, streams the response body, refreshes the progress about once a second, and then switches to
 * a completed notification that opens DownloadsActivity. A finished transfer is passed to
 * MediaUtils.scanMedia, and its path or URI is stored through PostDatabase.insertPath.
 */
package toolkit.downloaderfortumblr.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.activity.DownloadsActivity;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;

public class AutoDownloadService extends Service {
    /**
     * The system creates services through a public no-argument constructor; nothing is set up
     * here.
     */
    public AutoDownloadService() {
    }

    /**
     * Returning null means clients cannot bind, so work arrives only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may deliver a null intent; the resulting
        // NullPointerException is caught and ignored. A request without a "Download_Url" extra
        // does nothing, and each request with one gets a fresh thread, so several downloads can
        // run at once.
        try {
            if (intent.getStringExtra("Download_Url") != null) {

                DownloadThread downloadThread = new DownloadThread(intent);
                downloadThread.start();
            }
        }catch (NullPointerException e){

        }
        // START_STICKY asks the system to recreate the service after it is killed; this class
        // never calls stopSelf.
        return START_STICKY;
    }

    /**
     * Worker for a single download that takes all its settings from the extras of the start intent
     * it holds. Each thread has its own DecimalFormat, which is not safe to share between threads.
     */
    class DownloadThread extends Thread{
        Intent intent;
        DecimalFormat sizeFormat = new DecimalFormat("0.00");
        String formatProgress(int current, int max) {
            // Converts byte counts to mebibytes with two decimals; for example 1572864 of 3145728
            // bytes gives "1.50M/3.00M".
            return sizeFormat.format((float) current / (1024 * 1024)) + "M/" + sizeFormat.format((float) max / (1024 * 1024)) + "M";
        }

        DownloadThread(Intent intent) {
            this.intent = intent;
        }
        /**
         * Reuses the builder made in run, so the title and icon stay. Posting under the same
         * "Download_Id" replaces the earlier notification instead of adding another.
         */
        void updateProgress(Intent i,int percent,String info,NotificationCompat.Builder mbuilder) {
            mbuilder.setProgress(100, percent, false);
            mbuilder.setContentInfo(info);
            mbuilder.setContentText("Downloading");
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.notify(i.getIntExtra("Download_Id",0), mbuilder.build());
        }

        /**
         * A max and progress of 0 remove the bar. Tapping then opens DownloadsActivity in a
         * cleared task, and the icon switches to the downloaded one.
         */
        void showCompleted(Intent i, NotificationCompat.Builder mbuilder) {
            mbuilder.setContentTitle("Download Completed");
            mbuilder.setProgress(0, 0, false);
            mbuilder.setContentText("Click to open all downloads");
            mbuilder.setContentInfo("");
            Intent notificationIntent = new Intent(getApplicationContext(), DownloadsActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    notificationIntent, 0);
            mbuilder.setContentIntent(contentIntent);
            mbuilder.setSmallIcon(R.drawable.noti_downloaded);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.notify(i.getIntExtra("Download_Id",0), mbuilder.build());
        }

        @Override
        public void run() {
            try {
                boolean complete = false;
                StorageManager storageManager = new StorageManager(getApplicationContext());
                NotificationCompat.Builder mbuilder = new NotificationCompat.Builder(getApplicationContext());
                // The title is the last path segment of the URL, so ".../abc/photo.jpg" gives
                // "photo.jpg"; the same name is used for the saved file below.
                mbuilder.setContentTitle(new File(intent.getStringExtra("Download_Url")).getName());
                mbuilder.setSmallIcon(R.drawable.noti_downloading)
                        .setProgress(100, 0, true)
                        .setContentText("Connecting")
                        .setContentInfo("0.00/0 MB");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                notificationManager.notify(intent.getIntExtra("Download_Id", 0), mbuilder.build());
                URL url = new URL(intent.getStringExtra("Download_Url"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Timeout, method and Range header must all be set before getContentLength or
                // getResponseCode, because either call opens the connection, and request headers
                // can no longer change after that. Only a 3-second connect timeout is set.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setRequestMethod("GET");
                OutputStream fileOutput = null;
                // for public dir
                File output = null;
                int fileLength = 0;
                // for sd card
                DocumentFile output_file = null;
                // SD-card branch: the target is a DocumentFile in the chosen photos or videos
                // folder, written through the content resolver.
                if (storageManager.isMdSelected()) {
                    try {
                        if (intent.getBooleanExtra("itsVideo",false)) {
                            // findFile returns null when no file has that name; the exists call
                            // below then throws, and the catch creates a new file.
                            output_file = storageManager.getVideosFolder().findFile(new File(intent.getStringExtra("Download_Url")).getName());
                        } else {
                            output_file = storageManager.getPhotosFolder().findFile(new File(intent.getStringExtra("Download_Url")).getName());
                        }
                        output_file.exists();
                        // Asks the server for the bytes from the existing length onward; for
                        // example, a 400000-byte partial file sends "bytes=400000-".
                        urlConnection.setRequestProperty("Range", "bytes=" + (int) output_file.length() + "-");
                        fileLength = urlConnection.getContentLength();
                        // Equal lengths mark the file as finished, so nothing is read and only the
                        // completed notification is shown.
                        if (output_file.length() == fileLength) {
                            complete = true;
                        } else if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // The server sends only the missing bytes (206), so they are appended
                            // to the partial file.
                            fileOutput = getContentResolver().openOutputStream(output_file.getUri(), "wa");
                        } else {
                            // A 200 response carries the whole file, so a new document is created
                            // and written from the start.
                            if (intent.getBooleanExtra("itsVideo",false)){
                                output_file = storageManager.getVideosFolder().createFile("video/*", new File(intent.getStringExtra("Download_Url")).getName());
                            }else {
                                output_file = storageManager.getPhotosFolder().createFile("image/*", new File(intent.getStringExtra("Download_Url")).getName());
                            }
                            fileOutput = getContentResolver().openOutputStream(output_file.getUri());
                        }
                    }catch (Exception e){
                        // Any failure above, including a missing file, falls back to creating a
                        // fresh document with a wildcard MIME type of the matching kind.
                        if (intent.getBooleanExtra("itsVideo",false)){
                            output_file = storageManager.getVideosFolder().createFile("video/*", new File(intent.getStringExtra("Download_Url")).getName());
                        }else {
                            output_file = storageManager.getPhotosFolder().createFile("image/*", new File(intent.getStringExtra("Download_Url")).getName());
                        }
                        fileOutput = getContentResolver().openOutputStream(output_file.getUri());
                    }
                } else {
                    if (intent.getBooleanExtra("itsVideo",false)){
                        // Public-directory branch: the path is the videos or photos directory plus
                        // the file name taken from the URL.
                        output = new File(storageManager.getVideosDir() + "/" + new File(intent.getStringExtra("Download_Url")).getName());
                    }else {
                        output = new File(storageManager.getPhotosDir() + "/" + new File(intent.getStringExtra("Download_Url")).getName());
                    }
                    // A Range header is sent only when a partial file exists; otherwise the whole
                    // body is requested.
                    if (output.exists()) {
                        urlConnection.setRequestProperty("Range", "bytes=" + (int) output.length() + "-");
                    }
                    fileLength = urlConnection.getContentLength();
                    // A missing file has length 0, so it counts as complete only if the server
                    // reports a content length of 0.
                    if (output.length() == fileLength) {
                        complete = true;
                    } else {
                        // Appends unless the server sends the whole file (200), so a partial file
                        // is continued with the missing bytes rather than overwritten.
                        fileOutput = new FileOutputStream(output, urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK);
                    }
                }
                if (!complete) {
                    // Read from the connection that carries the Range header, so a resumed file
                    // gets only its missing bytes.
                    InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                    // Copies 1024-byte chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[1024];
                    int count;
                    long lastTime = 0;
                    while ((count = input.read(data, 0, 1024)) != -1) {
                        // With no output stream the bytes are still read but not stored.
                        if (fileOutput != null) {
                            fileOutput.write(data, 0, count);
                        }
                        // The clock starts at the first chunk, so the first progress update comes
                        // about a second after data begins to arrive.
                        if (lastTime == 0) {
                            lastTime = System.currentTimeMillis();
                        }
                        long now = System.currentTimeMillis();
                        // update the notification at most once per second
                        if (now - lastTime > 1000) {
                            // Progress comes from the target's size on disk, not from bytes
                            // counted in this loop, so a resumed file starts from its earlier
                            // length.
                            int total = 0;
                            if (storageManager.isMdSelected()) {
                                if (output_file != null) {
                                    total = (int) output_file.length();
                                }
                            } else {
                                if (output != null) {
                                    total = (int) output.length();
                                }
                            }
                            int progress = 0;
                            if (total != 0 && fileLength != 0) {
                                // Widening to long keeps total * 100 from overflowing int past
                                // about 21 MB; for example, 524288 of 2097152 bytes gives 25
                                // percent.
                                progress = (int) ((long) total * 100 / fileLength);
                            }
                            lastTime = now;
                            String size = formatProgress(total, fileLength);
                            updateProgress(intent, progress, size, mbuilder);
                        }
                    }
                    if (fileOutput != null) {
                        // Closing the output flushes the file before it is scanned and recorded
                        // below.
                        fileOutput.close();
                    }
                    input.close();
                    urlConnection.disconnect();

                    PostDatabase postDatabase = new PostDatabase(getApplicationContext());

                    // SD-card results are reported as a content URI string and public-directory
                    // results as a file path; the same string goes to the media scan and to the
                    // database.
                    if (storageManager.isMdSelected()) {
                        showCompleted(intent, mbuilder);
                        if (output_file != null) {
                            MediaUtils.scanMedia(getApplicationContext(), String.valueOf(output_file.getUri()));

                        }
                        if (output_file != null) {
                            postDatabase.insertPath(String.valueOf(output_file.getUri()));
                        }
                    } else {
                        showCompleted(intent, mbuilder);
                        MediaUtils.scanMedia(getApplicationContext(), String.valueOf(output));
                        postDatabase.insertPath(String.valueOf(output));
                    }
                } else {
                    // A file that is already complete is not scanned or recorded again; only the
                    // notification changes.
                    urlConnection.disconnect();
                    showCompleted(intent, mbuilder);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Thread.run does nothing here, because the thread was created without a Runnable.
            super.run();
        }
    }

}
