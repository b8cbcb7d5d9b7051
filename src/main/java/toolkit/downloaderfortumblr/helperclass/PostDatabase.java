/*
 * Persists downloaded posts and saved-file locations in a SQLite database through
 * SQLiteOpenHelper, using two tables created in onCreate. Posts are written field by field from
 * Post getters, with type flags stored as text, and are read back in reverse of fetch order.
 * Locations are Base64-encoded before storage and matched by that encoded value on delete, so
 * insertPath and deletePath must encode identically. Each location row also records the
 * document-mode setting read from StorageManager at insert time.
 */
package toolkit.downloaderfortumblr.helperclass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.model.StoredPath;

public class PostDatabase extends SQLiteOpenHelper {

    /**
     * These names are shared by onCreate and every query. Renaming one needs a schema version bump
     * so that onUpgrade recreates the tables.
     */
    private final String usernameColumn = "username";
    private final String postMediaColumn = "post_media";
    private final String captionColumn = "caption";
    private final String itsVideoColumn = "itsVideo";
    private final String itsImageColumn = "itsImage";
    private final String itsGifColumn = "itsGif";
    private final String postUrlColumn = "post_url";
    private final String profilePicColumn = "profile_pic";
    private final String videoThumbColumn = "video_thumb";

    private Context context;
    private String postsTable = "tbl_postes";
    private String pathsTable = "tbl_paths";

    public PostDatabase(Context context) {
        // Schema version 11. Raising it runs onUpgrade, which drops both tables and loses all
        // stored posts and paths.
        super(context, "DBInsta", null, 11);
        this.context = context;
    }

    /**
     * Removes every post row and leaves the paths table untouched.
     */
    public void clearPosts() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + postsTable);
    }

    public void deletePost(String mediaUrl) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The SELECT only checks whether a matching row exists. The delete then removes every row
        // with that media URL, so duplicates all go together.
        Cursor mCursor = db.rawQuery("SELECT " + postUrlColumn + " FROM " + postsTable + " WHERE " + postMediaColumn + "=?", new String[]{mediaUrl});
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            db.delete(postsTable, postMediaColumn + "=?", new String[]{mediaUrl});
        }
        mCursor.close();
    }

    /**
     * post_media has no uniqueness constraint, so inserting the same post twice creates two rows.
     */
    public void insertPost(Post post) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(usernameColumn, post.getUsername());
        values.put(postMediaColumn, post.getMediaUrl());
        // Flags are stored as "true"/"false" text so they can be read back with Boolean.valueOf
        values.put(itsGifColumn, String.valueOf(post.getGifFlag()));
        values.put(itsImageColumn, String.valueOf(post.getImageFlag()));
        values.put(captionColumn, post.getCaption());
        values.put(videoThumbColumn, post.getVideoThumb());
        values.put(itsVideoColumn, String.valueOf(post.isVideoFlag()));
        values.put(postUrlColumn, post.getPostUrl());
        values.put(profilePicColumn, post.getProfilePic());
        db.insert(postsTable, null, values);
    }

    public ArrayList<Post> getPosts() {
        ArrayList<Post> posts = new ArrayList<Post>();
        // With no rows, moveToFirst fails and isAfterLast is already true, so the loop is skipped
        // and an empty list is returned.
        Cursor mCursor = this.getReadableDatabase().rawQuery("select * from " + postsTable, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                Post mPost = new Post();
                mPost.setPostUrl(mCursor.getString(mCursor.getColumnIndex(postUrlColumn)));
                mPost.setCaption(mCursor.getString(mCursor.getColumnIndex(captionColumn)));
                mPost.setVideoFlag(Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex(itsVideoColumn))));
                mPost.setMediaUrl(mCursor.getString(mCursor.getColumnIndex(postMediaColumn)));
                mPost.setUsername(mCursor.getString(mCursor.getColumnIndex(usernameColumn)));
                // Boolean.valueOf returns false for null or any text other than "true"
                // (case-insensitive), so a missing flag reads back as false.
                mPost.setGifFlag(Boolean.valueOf(mCursor.getString(mCursor.getColumnIndex(itsGifColumn))));
                mPost.setImageFlag(Boolean.valueOf(mCursor.getString(mCursor.getColumnIndex(itsImageColumn))));
                mPost.setVideoFlag(Boolean.parseBoolean(mCursor.getString(mCursor.getColumnIndex(itsVideoColumn))));
                mPost.setVideoThumb(mCursor.getString(mCursor.getColumnIndex(videoThumbColumn)));
                mPost.setProfilePic(mCursor.getString(mCursor.getColumnIndex(profilePicColumn)));

                posts.add(mPost);
                mCursor.moveToNext();
            }
            mCursor.close();
        }
        // Reverses the fetched order, so rows returned last come first in the list.
        Collections.reverse(posts);
        return posts;
    }

    // Paths are stored Base64-encoded together with the current storage mode
    public void insertPath(String path) {

        // String.valueOf turns a null path into the text "null" instead of throwing. If encoding
        // fails, data stays empty and an empty location is stored.
        byte[] data = new byte[0];
        try {
            data = String.valueOf(path).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // The mode is captured now, so each row keeps the mode its file was saved under even
            // if the setting changes later.
            String mDPermission = String.valueOf(new StorageManager(context).isMdSelected());
            // Base64.DEFAULT ends the output with a newline, so "abc" becomes "YWJj\n". deletePath
            // uses the same flag so the stored and searched values match exactly.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("m_d_permission", mDPermission);
            values.put("location", base64);
            db.insert(pathsTable, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<StoredPath> getPaths() {
        ArrayList<StoredPath> paths = new ArrayList<StoredPath>();
        Cursor mCursor = this.getReadableDatabase().rawQuery("select * from " + pathsTable, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {

                StoredPath mPath = new StoredPath();
                String encodedLocation = mCursor.getString(mCursor.getColumnIndex("location"));
                byte[] data = Base64.decode(encodedLocation, Base64.DEFAULT);
                try {
                    mPath.setPath(new String(data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Rows written by insertPath always hold "true" or "false" here.
                mPath.setMdPermission(Boolean.valueOf(mCursor.getString(mCursor.getColumnIndex("m_d_permission"))));

                paths.add(mPath);
                mCursor.moveToNext();
            }
            mCursor.close();
        }
        return paths;
    }

    /**
     * Matching is done on the encoded form, so the argument must be exactly the original path
     * string. Any exception, including database errors, is caught and printed.
     */
    public void deletePath(String path) {
        try {

            byte[] data = new byte[0];
            try {
                data = String.valueOf(path).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor mCursor = db.rawQuery("SELECT location FROM " + pathsTable + " WHERE location=?", new String[]{base64});
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                db.delete(pathsTable, "location=?", new String[]{base64});
            }
            mCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The posts id column aliases the rowid. The paths table uses AUTOINCREMENT, so its ids are
     * never reused. Every flag column is plain text, not integer.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + postsTable + " (id integer primary key," + usernameColumn + " text," + postMediaColumn + " text," + itsImageColumn + " text," + captionColumn + " text," + itsVideoColumn + " text," + postUrlColumn + " text," + profilePicColumn + " text," + itsGifColumn + " text," + videoThumbColumn + " text)");
        db.execSQL("create table " + pathsTable + " (id integer primary key autoincrement, " + "location text not null,m_d_permission text not null);");
    }

    /**
     * Any version change that reaches here drops all data and recreates empty tables instead of
     * migrating.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + postsTable);
        db.execSQL("DROP TABLE IF EXISTS " + pathsTable);
        onCreate(db);
    }

}
