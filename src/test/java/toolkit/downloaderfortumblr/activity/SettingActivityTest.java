/*
 * Drives the settings screen under Robolectric through its rows: the auto-service switch, the
 * folder picker, the history-clear dialog, and the links to other screens and outside apps. State
 * is seeded and checked through fresh StorageManager and PostDatabase objects on the same
 * Application, so each assertion reads what the activity persisted. Service starts are read
 * through TestSupport.startedServices, and dialogs are answered with TestSupport.press. The
 * folder-browser test calls the activity's loadDirectory directly, with views taken from an
 * inflated dialog layout.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import toolkit.downloaderfortumblr.HomeActivityTest;
import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.TestDocumentsProvider;
import toolkit.downloaderfortumblr.TestSupport;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.service.AutoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * A tree URI served by the test documents provider; %3A is an encoded colon, so the tree's
     * document id is primary:Download.
     */
    static final String TREE = "content://" + TestDocumentsProvider.AUTHORITY + "/tree/primary%3ADownload";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity through create, start and resume, so its views are bound before a test
     * clicks them.
     */
    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Reads the save location as shown on screen, which the tests compare with the stored main
     * directory.
     */
    private String location(Activity settings) {
        return ((TextView) settings.findViewById(R.id.TVLocation)).getText().toString();
    }

    @Test
    public void opensWithSavedStateAndTheAutoRowTogglesTheService() {
        // Saved before the activity opens, so its switch must reflect the stored state on
        // creation.
        new StorageManager(app).setAutoServiceEnabled(true);
        SettingActivity settings = open();
        SwitchButton autoSwitch = (SwitchButton) settings.findViewById(R.id.SWStart_Service);
        assertTrue(autoSwitch.isChecked());
        assertEquals(new StorageManager(app).getMainDirectory(), location(settings));
        // Opening the screen only reads the saved flag; it must not start or stop the service
        // itself.
        assertTrue(TestSupport.startedServices(AutoService.class).isEmpty());

        settings.findViewById(R.id.LLAuto_Service).performClick();
        assertFalse(autoSwitch.isChecked());
        // Each click on the whole row flips the switch and sends AutoService the action for the
        // new state: off gives Stop and on gives Start.
        assertEquals("Stop.auto.Download.Service", TestSupport.startedServices(AutoService.class).get(0).getAction());
        settings.findViewById(R.id.LLAuto_Service).performClick();
        assertEquals("Start.auto.Download.Service", TestSupport.startedServices(AutoService.class).get(0).getAction());
    }

    @Test
    public void chosenFolderBecomesTheDocumentTree() {
        SettingActivity settings = open();
        String before = location(settings);
        settings.findViewById(R.id.LLChooseFolder).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // 42 is the request code the activity must match when its result comes back.
        assertEquals(42, picker.requestCode);

        // A cancelled pick must leave both the shown location and the selected flag as they were.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, location(settings));
        assertFalse(new StorageManager(app).isMdSelected());

        // The read and write grant flags come with the tree, as a picker result would carry them,
        // so the activity can take persistable access.
        Intent result = new Intent().setData(Uri.parse(TREE))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertTrue(new StorageManager(app).isMdSelected());
        // For document id primary:Download, the screen shows /storage/primary/Download with the
        // app's folder Tumblrsave_By_Toolkit added.
        assertEquals("/storage/primary/Download/Tumblrsave_By_Toolkit", location(settings));
        // The tree URI must be persisted so that access survives restarts; it is the only grant
        // made here.
        assertEquals(TREE, app.getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
    }

    @Test
    public void clearHistoryAsksFirst() {
        // One stored post lets the test tell a kept history from a cleared one.
        new PostDatabase(app).insertPost(HomeActivityTest.post("http://m.example/a.jpg", false));
        SettingActivity settings = open();
        settings.findViewById(R.id.LLClearHistory).performClick();
        TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, new PostDatabase(app).getPosts().size());
        settings.findViewById(R.id.LLClearHistory).performClick();
        TestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new PostDatabase(app).getPosts().isEmpty());
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenTheirTargets() {
        SettingActivity settings = open();
        // Each row id is paired with the activity class its click must start.
        Object[][] screens = {{R.id.LLDownloads, DownloadsActivity.class}, {R.id.LLBrowseInsta, BatchSaveActivity.class},
                {R.id.LLHowToUse, HowToUseActivity.class}};
        for (Object[] screen : screens) {
            settings.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        settings.findViewById(R.id.LLDemoVideo).performClick();
        assertEquals("vnd.youtube:bmdzeBkdbXg", shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.LLShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        settings.findViewById(R.id.LLRate).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.LLMore).performClick();
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());

        // with no store or video app the rate and demo rows open the web page, and with no mail app mail says so
        shadowOf(app).checkActivities(true);
        android.content.ComponentName browser = new android.content.ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        settings.findViewById(R.id.LLRate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.LLDemoVideo).performClick();
        assertEquals("https://www.youtube.com/watch?v=bmdzeBkdbXg", shadowOf(app).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.LLMail).performClick();
        assertEquals("There are no email apps installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderBrowserListsDotFreeFoldersOnly() {
        SettingActivity settings = open();
        File root = new File(app.getCacheDir(), "browse");
        // Of these, .hidden and a.b contain a dot and must be left out, leaving DCIM and Music.
        for (String name : new String[]{"DCIM", ".hidden", "a.b", "Music"}) new File(root, name).mkdirs();
        new File(root, "Music").mkdirs();
        View dialog = settings.getLayoutInflater().inflate(R.layout.dialog_directory_select, null);
        ListView list = (ListView) dialog.findViewById(R.id.LVFilelist);
        TextView back = (TextView) dialog.findViewById(R.id.TVBack);
        TextView empty = (TextView) dialog.findViewById(R.id.TVEmpty);
        // The adapter is built on the activity's own directoryNames list, so the counts below
        // reflect what loadDirectory put there.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(settings, android.R.layout.simple_list_item_1, android.R.id.text1, settings.directoryNames);
        settings.loadDirectory(root, adapter, list, back, empty);
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getPosition("DCIM") >= 0 && adapter.getPosition("Music") >= 0);
        assertEquals(View.GONE, empty.getVisibility());
        // DCIM is empty, so the adapter empties and the empty label shows in place of a list.
        settings.loadDirectory(new File(root, "DCIM"), adapter, list, back, empty);
        assertEquals(0, adapter.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
