/*
 * Drives the app's push-message services under Robolectric and checks what they leave behind:
 * posted notifications, a saved preference and log lines. Each test builds a service with a
 * hand-made intent and runs create and then startCommand. Once that returns, it inspects the
 * shadow NotificationManager, PackageManager, SharedPreferences or log. The AD payload is the one
 * well-formed advertisement that the first two tests share.
 */
package toolkit.downloaderfortumblr;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.helperclass.admanager.ADIDService;
import toolkit.downloaderfortumblr.helperclass.admanager.ADNService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One advertisement message. App_Name is expected as the notification title, App_Package is
     * the package the install check looks for, and App_Url is the address the notification opens
     * here.
     */
    private static final String AD = "{\"App_Name\":\"Promo\",\"Short_Des\":\"A <b>new</b> app\",\"App_Package\":\"com.promo.app\","
            + "\"image\":[\"a.png\",\"b.png\",\"c.png\",\"d.png\"],\"Banner\":\"banner.png\","
            + "\"App_Url\":\"https://store.example/promo\",\"App_Uri\":\"market://details?id=com.promo.app\"}";

    /**
     * Looked up again on each call, so an assertion sees every notify and cancel made up to that
     * point.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Delivers a message as Firebase would: the messaging-event action plus the payload in the
     * "data" extra. create() runs before startCommand so the service is set up before it handles
     * the intent.
     */
    private void push(String data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, ADNService.class).putExtra("data", data);
        Robolectric.buildService(ADNService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void adMessageBecomesANotificationUntilHomeReturns() {
        push(AD);
        Notification ad = notifications().getNotification(101);
        assertNotNull(ad);
        assertEquals("Promo", ad.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // no app here handles the market: Uri, so the notification opens the web address
        assertEquals("https://store.example/promo", shadowOf(ad.contentIntent).getSavedIntent().getDataString());

        // setup() takes HomeActivity through create, start and resume, and the ad notification
        // must already be cancelled by then.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(notifications().getNotification(101));
    }

    @Test
    public void noNotificationForAnInstalledAppOrAMalformedMessage() {
        // The promoted package counts as installed only with both an activity for it and a
        // MAIN/LAUNCHER filter on that activity, so both are registered before the push.
        ComponentName promo = new ComponentName("com.promo.app", "com.promo.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(promo);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(promo, launcher);
        push(AD);
        // A truncated JSON object. The test goes on to count zero notifications, so the parse
        // failure must end quietly and not escape the service.
        push("{\"App_Name\":\"broken\"");
        assertEquals(0, notifications().size());
        assertTrue(new ADNService().isAppInstalled(app, "com.promo.app"));
        assertFalse(new ADNService().isAppInstalled(app, "com.other.app"));
    }

    @Test
    public void newTokenIsSavedAndTheGlobalTopicJoined() {
        // The shadow log is static, so it is cleared first; otherwise a subscribe line from an
        // earlier test could satisfy the check.
        ShadowLog.clear();
        Robolectric.buildService(ADIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String saved = app.getSharedPreferences("firebase", 0).getString("regId", null);
        // The stored regId must equal the token FirebaseInstanceId reports. If both were null this
        // would pass, and the isEmpty call below would then fail the test with a
        // NullPointerException.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), saved);
        assertFalse(saved.isEmpty());
        boolean joined = false;
        // Any entry under the FirebaseMessaging tag with exactly this text is enough; OR-ing the
        // matches makes the order of log entries irrelevant.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            joined |= item.msg.equals("subscribed to topic global");
        }
        assertTrue(joined);
    }
}
