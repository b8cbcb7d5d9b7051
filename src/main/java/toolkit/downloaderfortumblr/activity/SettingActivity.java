/*
 * Settings screen that sends every row tap through one onClick switch: it toggles the
 * auto-download service, chooses the save folder, opens other screens, clears post history, and
 * shares, rates or mails about the app. The service switch starts from the stored auto-service
 * flag, and the chosen folder is saved to StorageManager, with the folder label refreshed each
 * time it changes. On Lollipop and later the folder comes from the system tree picker and returns
 * through onActivityResult. On older versions a dialog walks the file system with loadDirectory,
 * and its listeners share currentPath and directoryNames. A bottom banner ad is loaded in onCreate
 * and is paused and resumed with the activity.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.service.AutoService;

@SuppressWarnings("deprecation")
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    SwitchButton autoServiceSwitch;
    StorageManager preferences;
    /**
     * Path the older-version folder dialog is showing; its listeners change it as the user moves
     * into and out of folders, and OK saves it.
     */
    String currentPath;
    /**
     * Backing list of the dialog's ArrayAdapter; it is refilled in place rather than replaced, so
     * the adapter keeps seeing the current names.
     */
    ArrayList<String> directoryNames = new ArrayList<>();

    AdView bottomAd;

    /**
     * Fills directoryNames with the names of file's subfolders, shows emptyLabel when there are
     * none, and sets backLabel to ".." plus currentPath, so callers set currentPath before
     * calling. Setting the adapter on the ListView again makes it redraw the refilled list. If the
     * folder is missing or unreadable, nothing is changed, and the list and labels keep their
     * previous contents.
     */
    public void loadDirectory(File file, ArrayAdapter<String> adapter, ListView fileList, TextView backLabel, TextView emptyLabel) {
        ArrayList subDirs = new ArrayList();
        File[] files = file.listFiles();
        // listFiles() returns null for unreadable directories
        if (file.exists() && files != null) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File subFile = files[i];
                // Any dot in the name excludes the folder: "Android" is kept, while ".thumbnails"
                // and "my.folder" are both dropped.
                if (subFile.isDirectory() && !subFile.getName().contains(".")) {
                    subDirs.add(subFile.getName());
                }
            }
            if (subDirs.size() == 0) {
                emptyLabel.setVisibility(View.VISIBLE);
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
            directoryNames.clear();
            directoryNames.addAll(subDirs);
            fileList.setAdapter(adapter);
            backLabel.setText(".." + currentPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 matches the request code used when the tree picker is started from the choose-folder
        // row; other results go straight to the superclass.
        if (requestCode == 42 && resultCode == RESULT_OK) {
            Uri treeUri = resultData.getData();
            preferences.setMainDirectory(String.valueOf(treeUri));
            preferences.setMdSelected(true);

            TextView dir = (TextView) findViewById(R.id.TVLocation);
            // The stored URI string becomes a path-like label: the storage-documents prefix is
            // swapped for "/storage", the encoded ':' (%3A) and '/' (%2F) become slashes, and
            // double slashes collapse to one. The stored value itself stays a URI.
            dir.setText(preferences.getMainDirectory().replace("content:/com.android.externalstorage.documents/tree", "/storage").replace("%3A", "/").replace("%2F", "/").replace("//", "/"));

            // Only the read and write grant bits present on the returned intent are kept, and
            // taking them as persistable keeps the app's access to the tree after restarts.
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LLAuto_Service:
                // The row flips the switch by hand and sends AutoService the start or stop action
                // that matches the new state.
                if (autoServiceSwitch.isChecked()) {
                    autoServiceSwitch.setChecked(false);
                    Intent serviceIntent = new Intent(SettingActivity.this, AutoService.class);
                    serviceIntent.setAction("Stop.auto.Download.Service");
                    startService(serviceIntent);
                } else {
                    autoServiceSwitch.setChecked(true);
                    Intent serviceIntent = new Intent(SettingActivity.this, AutoService.class);
                    serviceIntent.setAction("Start.auto.Download.Service");
                    startService(serviceIntent);
                }
                break;
            case R.id.LLBrowseInsta:
                startActivity(new Intent(SettingActivity.this, BatchSaveActivity.class));
                break;
            case R.id.LLChooseFolder:
                // Lollipop and later use the system folder picker, whose answer arrives in
                // onActivityResult under request code 42.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                } else {
                    // Checked once when the dialog opens; it decides where the back label stops
                    // climbing.
                    final Boolean hasSecondCard = new File("/storage/sdcard1").exists();
                    // Browsing starts at the saved main directory.
                    currentPath = preferences.getMainDirectory();
                    final Dialog dialog = new Dialog(SettingActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    View view = getLayoutInflater().inflate(R.layout.dialog_directory_select, null);
                    dialog.setContentView(view);

                    final FrameLayout cancelButton = (FrameLayout) view.findViewById(R.id.FLCancle);
                    final FrameLayout okButton = (FrameLayout) view.findViewById(R.id.FLOk);

                    final TextView backLabel = (TextView) view.findViewById(R.id.TVBack);
                    final TextView emptyLabel = (TextView) view.findViewById(R.id.TVEmpty);

                    final ListView fileList = (ListView) view.findViewById(R.id.LVFilelist);
                    // The adapter wraps directoryNames itself, so loadDirectory's in-place refills
                    // are what the list shows.
                    final ArrayAdapter adapter = new ArrayAdapter(SettingActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, directoryNames);

                    loadDirectory(new File(currentPath), adapter, fileList, backLabel, emptyLabel);

                    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Moves down one level: tapping "DCIM" while at "/storage/sdcard0"
                            // moves to "/storage/sdcard0/DCIM" and lists it.
                            currentPath = currentPath + "/" + directoryNames.get(i);
                            loadDirectory(new File(currentPath), adapter, fileList, backLabel, emptyLabel);
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the folder currently shown, not a tapped item, and displays
                            // the plain path as it is.
                            preferences.setMainDirectory(currentPath);
                            dialog.dismiss();
                            TextView dir = (TextView) findViewById(R.id.TVLocation);
                            dir.setText(currentPath);
                        }
                    });

                    backLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The parent is everything before the last '/', so
                            // "/storage/sdcard0/DCIM" becomes "/storage/sdcard0". A top folder
                            // such as "/storage" has none to show.
                            int index = currentPath.lastIndexOf("/");
                            if (index <= 0) {
                                Toast.makeText(SettingActivity.this, "No more back directory available", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final String path = currentPath.substring(0, index);
                            // With a second card, the walk stops at "/storage", where a fixed
                            // two-entry list of sdcard0 and sdcard1 takes the place of a real
                            // listing of that folder.
                            if (hasSecondCard) {
                                if (backLabel.getText().toString().equals("../storage")) {
                                    Toast.makeText(SettingActivity.this, "No more back directory available", Toast.LENGTH_SHORT).show();
                                } else if (currentPath.equals("/storage/sdcard0") || currentPath.equals("/storage/sdcard1")) {
                                    directoryNames.clear();
                                    directoryNames.add("sdcard0");
                                    directoryNames.add("sdcard1");
                                    fileList.setAdapter(adapter);
                                    backLabel.setText("../storage");
                                    currentPath = path;
                                } else {
                                    currentPath = path;
                                    loadDirectory(new File(currentPath), adapter, fileList, backLabel, emptyLabel);
                                }
                            } else {
                                // With one card, the walk stops at "/storage/sdcard0".
                                if (currentPath.equals("/storage/sdcard0")) {
                                    Toast.makeText(SettingActivity.this, "No more back directory available", Toast.LENGTH_SHORT).show();
                                } else {
                                    currentPath = path;
                                    loadDirectory(new File(currentPath), adapter, fileList, backLabel, emptyLabel);
                                    backLabel.setText(".." + currentPath);
                                }
                            }
                        }
                    });

                    dialog.show();
                }
                break;
            case R.id.LLDownloads:
                startActivity(new Intent(SettingActivity.this, DownloadsActivity.class));
                break;
            case R.id.LLClearHistory:
                // History is removed only after OK is pressed; CANCEL just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setMessage("Are you sure you want to clear post history?");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Clears the stored posts through a new PostDatabase on the application
                        // context, then confirms with a toast.
                        new PostDatabase(getApplicationContext()).clearPosts();
                        Toast.makeText(SettingActivity.this, "Done!", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.show();
                break;
            case R.id.LLHowToUse:
                startActivity(new Intent(SettingActivity.this, HowToUseActivity.class));
                break;
            case R.id.LLDemoVideo:
                MediaUtils.openYoutubeVideo(getApplicationContext());
                break;
            case R.id.LLShare:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Downloader for Tumblr");
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(intent, "Share app with friends"));
                break;
            case R.id.LLRate:
                Intent rate = null;
                // Tries the Play Store app's market scheme first; if no app can handle it,
                // startActivity throws ActivityNotFoundException and the same page is opened as a
                // web address instead.
                try {
                    rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(rate);
                } catch (ActivityNotFoundException e) {
                    rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(rate);
                }
                break;
            case R.id.LLMail:
                // The subject carries the manufacturer, model and release string, plus the name of
                // the Build.VERSION_CODES field found by indexing its public fields with the SDK
                // level.
                String model = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();

                Intent emailInt = new Intent(android.content.Intent.ACTION_SEND);
                emailInt.setType("message/rfc822");
                emailInt.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                emailInt.putExtra(android.content.Intent.EXTRA_SUBJECT, "Downloader for Tumblr : " + model);
                emailInt.putExtra(android.content.Intent.EXTRA_TEXT, "Suggestion Or Problem:-");
                // If starting the chooser throws ActivityNotFoundException, a toast reports it
                // instead.
                try {
                    startActivity(Intent.createChooser(emailInt, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email apps installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.LLMore:
                // Same market-scheme-then-web fallback as the rate row.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID_2")));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Created first because both the switch and the folder label below read from it.
        preferences = new StorageManager(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        // The banner is made visible only once an ad has loaded.
        bottomAd=(AdView)findViewById(R.id.setting_bottom_banner);
        AdRequest bottomRequest=new AdRequest.Builder().build();
        bottomAd.loadAd(bottomRequest);

        bottomAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bottomAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        autoServiceSwitch = (SwitchButton) findViewById(R.id.SWStart_Service);
        // Animation is turned off while the stored state is applied, so the switch jumps straight
        // to it, then set back to 250 ms for user taps.
        autoServiceSwitch.setAnimationDuration(0);
        autoServiceSwitch.setChecked(preferences.getAutoServiceEnabled());
        autoServiceSwitch.setAnimationDuration(250);
        // The listener is attached after the initial setChecked, so restoring the saved state
        // sends no intent to AutoService; later changes send the start or stop action.
        autoServiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Intent serviceIntent = new Intent(SettingActivity.this, AutoService.class);
                    serviceIntent.setAction("Start.auto.Download.Service");
                    startService(serviceIntent);
                } else {
                    Intent serviceIntent = new Intent(SettingActivity.this, AutoService.class);
                    serviceIntent.setAction("Stop.auto.Download.Service");
                    startService(serviceIntent);
                }
            }
        });

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.LLAuto_Service).setOnClickListener(this);
        findViewById(R.id.LLBrowseInsta).setOnClickListener(this);
        findViewById(R.id.LLChooseFolder).setOnClickListener(this);
        findViewById(R.id.LLDownloads).setOnClickListener(this);
        findViewById(R.id.LLClearHistory).setOnClickListener(this);
        findViewById(R.id.LLHowToUse).setOnClickListener(this);
        findViewById(R.id.LLDemoVideo).setOnClickListener(this);
        findViewById(R.id.LLShare).setOnClickListener(this);
        findViewById(R.id.LLRate).setOnClickListener(this);
        findViewById(R.id.LLMail).setOnClickListener(this);
        findViewById(R.id.LLMore).setOnClickListener(this);
        TextView dir = (TextView) findViewById(R.id.TVLocation);
        // Same display conversion as in onActivityResult, applied to whatever directory is stored.
        dir.setText(preferences.getMainDirectory().replace("content:/com.android.externalstorage.documents/tree", "/storage").replace("%3A", "/").replace("%2F", "/").replace("//", "/"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The banner ad is paused while the activity is not in front and resumed again in
        // onResume.
        if (bottomAd != null) {
            bottomAd.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bottomAd != null) {
            bottomAd.resume();
        }
    }
}
