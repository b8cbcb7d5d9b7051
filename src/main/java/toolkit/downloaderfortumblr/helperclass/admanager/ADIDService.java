/*
 * Firebase instance-ID service that, on every token refresh, stores the new token under regId in
 * the private "firebase" preferences and subscribes the device to the "global" topic.
 */
package toolkit.downloaderfortumblr.helperclass.admanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class ADIDService extends FirebaseInstanceIdService {

    private void saveRegistrationId(final String regid) {
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("firebase", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regid);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        saveRegistrationId(FirebaseInstanceId.getInstance().getToken());
        FirebaseMessaging.getInstance().subscribeToTopic("global");
    }
}
