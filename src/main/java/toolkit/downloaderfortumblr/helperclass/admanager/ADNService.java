/*
 * Firebase messaging service that turns a data message into a promotional notification for an app
 * that is not installed. onMessageReceived parses the message data as JSON and builds the image
 * URLs from the package name. It does nothing more if isAppInstalled finds that package among the
 * launcher activities. Otherwise it picks an intent for the app link, or the web link when nothing
 * handles the app link, downloads both images with downloadBitmap, and posts the notification. Any
 * failure while parsing, looking up or posting is caught and printed, so a malformed message shows
 * nothing.
 */
package toolkit.downloaderfortumblr.helperclass.admanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import toolkit.downloaderfortumblr.R;

public class ADNService extends FirebaseMessagingService {

    /**
     * Blocking HTTP fetch decoded into a Bitmap. It returns null on any exception, or when the
     * stream does not decode.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (message != null) {
            try {

                // The string form of the data map is parsed and must contain a nested data object.
                // Any missing key throws, and the outer catch then drops the message.
                JSONObject obj = new JSONObject(message.getData().toString()).getJSONObject("data");

                String appName, desc, appPackage, bigImage, smallImage, appUrl, appUri;

                appName = obj.getString("App_Name");
                desc = obj.getString("Short_Des");
                appPackage = obj.getString("App_Package");
                // The small image is entry index 3 of the image array, so an array with fewer than
                // four entries throws and drops the message.
                smallImage = "http://ads.promo-server.example/apps/" + appPackage + "/" + obj.getJSONArray("image").get(3).toString();
                bigImage = "http://ads.promo-server.example/apps/" + appPackage + "/" + obj.getString("Banner");
                appUrl = obj.getString("App_Url");
                appUri = obj.getString("App_Uri");

                // Only packages not found among launcher activities get a notification; a message
                // for an installed app is ignored without any output.
                if (!isAppInstalled(getApplicationContext(), appPackage)) {

                    Intent intent;

                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
                        // Parsing never throws, so an app Uri that no installed app handles is sent
                        // to the catch, which opens the web URL instead.
                        if (intent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
                    } catch (Exception e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                    }

                    // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
                    // activity instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.setBigContentTitle(appName);
                    bigPictureStyle.setSummaryText(Html.fromHtml(desc).toString());
                    // Both images are fetched on this thread before the notification is built, so
                    // posting waits on two network requests.
                    bigPictureStyle.bigPicture(downloadBitmap(bigImage));
                    // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent,
                    // so the newest message's link is the one that opens.
                    Notification notification = new NotificationCompat.Builder(getApplicationContext())
                            .setTicker(appName)
                            .setWhen(0)
                            .setAutoCancel(true)
                            .setContentTitle(appName)
                            .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                            .setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/notification"))
                            .setStyle(bigPictureStyle)
                            .setSmallIcon(R.drawable.ads)
                            .setLargeIcon(downloadBitmap(smallImage))
                            .setContentText(desc).build();

                    // The priority field exists only from Jelly Bean onward, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification.priority = Notification.PRIORITY_MAX;
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The fixed id 101 makes each new promotion replace the previous one instead
                    // of stacking.
                    notificationManager.notify(101, notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every launcher activity and returns true only if one belongs to the package, so an app
     * with no launcher entry counts as not installed.
     */
    public boolean isAppInstalled(Context ctx, String packageName) {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = ctx.getPackageManager();
        boolean flag = false;
        List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo r : list) {
            if (r.activityInfo.packageName.equals(packageName)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

}
