/*
 * Keeps storage settings in SharedPreferences and resolves the app's save folders from them,
 * either as File directories or as DocumentFile trees. The saved base location defaults to the
 * external storage directory. An app folder, with photos and videos subfolders beneath it, is
 * created on first request. Separate preference files hold the document-mode flag, the
 * repost-dialog flag and the auto-service flag, each defaulting to false.
 */
package toolkit.downloaderfortumblr.helperclass;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;

public class StorageManager {

    /**
     * Static, so every instance shares the last-used preferences and editor. Each method reassigns
     * them before use.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private Context context;

    public StorageManager(Context context) {
        this.context = context;
    }

    public DocumentFile getRootFolder() {
        prefs = context.getSharedPreferences("Main_Dir_Name", 0);
        String basePath = prefs.getString("Main_Dir_Key", String.valueOf(Environment.getExternalStorageDirectory()));
        Log.e("GetPath",basePath);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(basePath));
        // Create the app folder when it is missing
        try {
            // findFile returns null when the folder is absent, so exists() throws
            // NullPointerException here, and that exception triggers the creation.
            documentFile.findFile("Tumblrsave_By_Toolkit").exists();
        } catch (Exception e) {
            documentFile.createDirectory("Tumblrsave_By_Toolkit");
        }
        // Looked up again so the newly created folder is returned. The result is null if creation
        // did not happen.
        return documentFile.findFile("Tumblrsave_By_Toolkit");
    }

    public Boolean isMdSelected() {
        SharedPreferences prefs = context.getSharedPreferences("MDSELECTED", 0);
        return prefs.getBoolean("MD", false);
    }

    public void setMdSelected(Boolean flag) {
        prefs = context.getSharedPreferences("MDSELECTED", 0);
        editor = prefs.edit();
        editor.putBoolean("MD", flag);
        editor.apply();
    }

    /**
     * The same stored value is read as a tree URI by getRootFolder and as a file path by
     * getMainDirectory.
     */
    public void setMainDirectory(String path) {
        prefs = context.getSharedPreferences("Main_Dir_Name", 0);
        editor = prefs.edit();
        editor.putString("Main_Dir_Key", path);
        editor.apply();
        Log.e("SetPath",path);
    }

    /**
     * mkdir creates only the last level and its result is ignored, so the path is returned even if
     * nothing was created. For example, base /storage/emulated/0 yields
     * /storage/emulated/0/Tumblrsave_By_Toolkit.
     */
    public String getMainDirectory() {
        prefs = context.getSharedPreferences("Main_Dir_Name", 0);
        File basePath = new File(prefs.getString("Main_Dir_Key", String.valueOf(Environment.getExternalStorageDirectory())));
        if (!new File(basePath + "/Tumblrsave_By_Toolkit").exists()) {
            new File(basePath + "/Tumblrsave_By_Toolkit").mkdir();
        }
        return String.valueOf(new File(basePath + "/Tumblrsave_By_Toolkit"));
    }

    public void setRepostDialogShown(Boolean flag) {
        prefs = context.getSharedPreferences("Repost_Dialog_Name", 0);
        editor = prefs.edit();
        editor.putBoolean("Repost_Dialog_Key", flag);
        editor.apply();
    }

    /**
     * getMainDirectory runs first, so the app folder is attempted before photos.
     */
    public File getPhotosDir() {
        File photoDir = new File(getMainDirectory() + "/photos");
        if (!photoDir.exists()) photoDir.mkdir();

        return photoDir;
    }

    public void setAutoServiceEnabled(Boolean flag) {
        prefs = context.getSharedPreferences("Auto_Service_Name", 0);
        editor = prefs.edit();
        editor.putBoolean("Auto_Service_Key", flag);
        editor.apply();
    }

    /**
     * getRootFolder runs again in the catch, re-reading prefs. A missing folder is created there,
     * and the created folder is returned.
     */
    public DocumentFile getPhotosFolder() {
        // findFile returns null when photos is absent, which makes exists() throw and leads to
        // creation.
        DocumentFile documentFile = getRootFolder().findFile("photos");
        try {
            documentFile.exists();
        } catch (Exception e) {
            documentFile = getRootFolder().createDirectory("photos");
        }
        return documentFile;
    }

    /**
     * Uses the same lookup-then-create pattern as getPhotosFolder, for the videos folder.
     */
    public DocumentFile getVideosFolder() {
        DocumentFile documentFile = getRootFolder().findFile("videos");
        try {
            documentFile.exists();
        } catch (Exception e) {
            documentFile = getRootFolder().createDirectory("videos");
        }
        return documentFile;
    }

    public File getVideosDir() {
        File videosDir = new File(getMainDirectory() + "/videos");
        if (!videosDir.exists()) videosDir.mkdir();

        return videosDir;
    }

    public Boolean getRepostDialogShown() {
        SharedPreferences prefs = context.getSharedPreferences("Repost_Dialog_Name", 0);
        return prefs.getBoolean("Repost_Dialog_Key", false);
    }

    public Boolean getAutoServiceEnabled() {
        SharedPreferences prefs = context.getSharedPreferences("Auto_Service_Name", 0);
        return prefs.getBoolean("Auto_Service_Key", false);
    }
}
