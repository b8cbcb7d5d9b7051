/*
 * Shows a list of Post entries as cards in a RecyclerView, one card per list element, with a
 * single view type. Binding sets card margins by position, loads the post image and profile
 * picture with Glide, and wires the card's buttons. The download, share and repost buttons and the
 * video tap look up the post's media URL among the paths stored by PostDatabase. When no path is
 * found they start HomeActivity.PostDownloadTask with code 1, 2, 3 or 4; otherwise they act on the
 * stored file. StorageManager holds the repost-notice preference, which is read on each repost
 * click.
 */
package toolkit.downloaderfortumblr.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.activity.VideoPlayerActivity;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.helperclass.StorageManager;
import toolkit.downloaderfortumblr.model.Post;
import toolkit.downloaderfortumblr.model.StoredPath;

/**
 * Declared with the raw Adapter type, so onCreateViewHolder returns the base holder type and
 * onBindViewHolder casts it back to PostViewHolder.
 */
public class PostListAdapter extends RecyclerView.Adapter {
    private PostDatabase dbHelper;
    /**
     * Kept by reference from the constructor; the item count and binding read it directly, so
     * changes to the caller's list show after the usual notify calls.
     */
    private ArrayList<Post> posts;
    private StorageManager prefs;
    private Context context;
    /**
     * Read once when the adapter is built, whereas the Glide calls in bindViewHolder read
     * MediaUtils.screenWidth again at each bind.
     */
    private int imageSize = MediaUtils.screenWidth;

    /**
     * Creates its own PostDatabase and StorageManager from the given context; that same context
     * later starts activities, shows toasts and loads Glide images.
     */
    public PostListAdapter(Context context, ArrayList<Post> posts) {
        this.posts = posts;
        this.context = context;
        this.dbHelper = new PostDatabase(context);
        prefs = new StorageManager(context);
    }

    /**
     * setPackage limits the intent to the com.tumblr app. When that app is absent, a toast says
     * so.
     */
    private void openInTumblr(Post post) {
        Uri uri = Uri.parse(post.getPostUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.tumblr");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Tumblr is not installed on your phone", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scales by the horizontal physical density: xdpi divided by the 160 dpi baseline. With an
     * xdpi of 320, dpToPx(20) gives 20 * 2.0 = 40 pixels, rounded to the nearest int.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public int getItemCount() {
        // One card per post; null entries still count as rows.
        return this.posts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPostViewHolder(parent, viewType);
    }

    /**
     * Inflates raw_layout_data_list without attaching it to the parent, because the RecyclerView
     * adds the view itself.
     */
    public PostViewHolder createPostViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_data_list, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PostViewHolder) holder, position);
    }

    /**
     * For a non-null post, rebinds every part of the card, including fresh click listeners that
     * capture this post and holder, so a recycled holder drops the listeners of its earlier post.
     * A null entry skips all of this and leaves the holder as it was last bound.
     */
    public void bindViewHolder(final PostViewHolder holder, int position) {
        final Post post = this.posts.get(position);
        if (post != null) {
            RelativeLayout.LayoutParams params;
            // Outer margins are 20dp and inner gaps 10dp, so neighbouring cards sit 10 + 10 = 20dp
            // apart. With a single post, position 0 is also the last, and the position == 0 branch
            // wins: top 20dp, bottom 10dp.
            if (position == posts.size() - 1 || position == 0) {
                if (position == 0) {
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(10));
                } else {
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(20));
                }
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
            }
            holder.cardView.setLayoutParams(params);
            // The play overlay follows isVideoFlag and is set both ways, since a recycled holder
            // may have shown it for an earlier post.
            if (post.isVideoFlag()) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            // Video posts load their thumbnail and other posts load the media URL. Both are
            // resized to MediaUtils.screenWidth wide at original height.
            if (post.isVideoFlag()) {
                Glide.with(this.context).load(post.getVideoThumb()).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide still place the drawable into displayImage;
                        // this callback only replaces the holder's starting square layout params
                        // with ones MediaUtils.screenWidth wide.
                        holder.displayImage.setLayoutParams(new RelativeLayout.LayoutParams(MediaUtils.screenWidth, Integer.MIN_VALUE));
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's default path.
                        return false;
                    }
                }).override(MediaUtils.screenWidth, Target.SIZE_ORIGINAL).into(holder.displayImage);
            } else {
                Glide.with(this.context).load(post.getMediaUrl()).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.displayImage.setLayoutParams(new RelativeLayout.LayoutParams(MediaUtils.screenWidth, Integer.MIN_VALUE));
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).override(MediaUtils.screenWidth, Target.SIZE_ORIGINAL).into(holder.displayImage);
            }
            holder.usernameText.setText(post.getUsername());
            // The profile picture loads with Glide's default sizing, with no listener or override.
            Glide.with(this.context).load(post.getProfilePic()).into(holder.profileImage);
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup runs on each click against a fresh getPaths() result, matched
                    // against the post's media URL, so a download finished after binding is seen
                    // on the next tap.
                    StoredPath path = MediaUtils.findByFileName(dbHelper.getPaths(), post.getMediaUrl());
                    if (path == null) {
                        // Code 1 is the value passed from the download button; an existing path
                        // only produces a toast and starts no task.
                        new HomeActivity.PostDownloadTask(post, context, 1)
                                .execute();
                    } else {
                        Toast.makeText(context, "This file is already downloaded", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The profile picture and the username both open the post URL through openInTumblr.
            holder.profilePicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInTumblr(post);
                }
            });
            holder.usernameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openInTumblr(post);
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the stored file directly when present; otherwise starts the download
                    // task with code 2 instead.
                    final StoredPath path = MediaUtils.findByFileName(dbHelper.getPaths(), post.getMediaUrl());
                    if (path == null) {
                        new HomeActivity.PostDownloadTask(post, context, 2)
                                .execute();
                    } else {
                        MediaUtils.shareMedia(context, path, post.isVideoFlag());
                    }
                }
            });
            holder.repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is looked up once, when the repost button is tapped and before any
                    // dialog, so the OK handler acts on that result even if a download finishes
                    // while the dialog is open.
                    final StoredPath path = MediaUtils.findByFileName(dbHelper.getPaths(), post.getMediaUrl());
                    // The notice dialog appears unless prefs.getRepostDialogShown() is true. Ticking
                    // the box calls setRepostDialogShown(true).
                    if (!prefs.getRepostDialogShown()) {

                        // Built on HomeActivity.instance rather than the adapter's context, and
                        // its layout is inflated from that activity too.
                        final Dialog dialog = new Dialog(HomeActivity.instance);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        final View dialogView = HomeActivity.instance.getLayoutInflater().inflate(R.layout.dialog_repost, null);
                        dialog.setContentView(dialogView);
                        TextView okButton = (TextView) dialogView.findViewById(R.id.TVOk);
                        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.CBNagain);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The preference is saved before the repost work, so a failure
                                // below still leaves the notice turned off when the box was
                                // ticked.
                                if (checkBox.isChecked()) {
                                    prefs.setRepostDialogShown(true);
                                }
                                // This block repeats the one in the else branch below; a change to
                                // repost behaviour has to be made in both places.
                                try {
                                    if (path == null) {
                                        new HomeActivity.PostDownloadTask(post, context, 3)
                                                .execute();
                                    } else {

                                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The caption goes to the clipboard as plain text with an
                                        // empty label before shareToTumblr runs, so it is already
                                        // there when the share starts.
                                        ClipData clip = ClipData.newPlainText("", post.getCaption());
                                        clipboard.setPrimaryClip(clip);
                                        MediaUtils.shareToTumblr(context, path, post.isVideoFlag());
                                    }
                                } catch (Exception e) {
                                    // Any exception from starting the task, the clipboard or
                                    // shareToTumblr lands here and shows this same message.
                                    Toast.makeText(context, "Tumblr is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        // With the preference already set, the repost goes ahead at once with no
                        // dialog.
                        try {
                            if (path == null) {
                                new HomeActivity.PostDownloadTask(post, context, 3)
                                        .execute();
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("", post.getCaption());
                                clipboard.setPrimaryClip(clip);
                                MediaUtils.shareToTumblr(context, path, post.isVideoFlag());
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, "Tumblr is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }
            });
            holder.displayImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on non-video images do nothing. For a video with a stored path, the
                    // local file plays with From_Download set to true; otherwise a prompt offers
                    // to download or stream it.
                    if (post.isVideoFlag()) {
                        StoredPath path = MediaUtils.findByFileName(dbHelper.getPaths(), post.getMediaUrl());
                        if (path == null) {
                            holder.showDownloadPrompt(context, post);
                        } else {
                            Intent intent = new Intent(context, VideoPlayerActivity.class);
                            intent.putExtra("Video_Url", path.getPath());
                            intent.putExtra("From_Download", true);
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the card's views, found once per inflated layout; the FrameLayout fields take the
     * click listeners set in bindViewHolder.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        ImageView displayImage;
        CardView cardView;
        ImageView profileImage;
        TextView usernameText;
        FrameLayout downloadButton;
        FrameLayout profilePicButton;
        FrameLayout usernameButton;
        FrameLayout repostButton;
        FrameLayout shareButton;
        RelativeLayout playIcon;
        PostViewHolder(View itemView) {
            super(itemView);

            displayImage = (ImageView) itemView.findViewById(R.id.IVDisplay_src);
            cardView = (CardView) itemView.findViewById(R.id.CVMain);
            profileImage = (ImageView) itemView.findViewById(R.id.IVProfile_Pic);
            usernameText = (TextView) itemView.findViewById(R.id.TVUsername);
            downloadButton = (FrameLayout) itemView.findViewById(R.id.FLDownload);
            repostButton = (FrameLayout) itemView.findViewById(R.id.FLRepost);
            shareButton = (FrameLayout) itemView.findViewById(R.id.FLShare);
            // Starts the image as an imageSize square until a Glide load replaces its layout
            // params.
            displayImage.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
            profilePicButton = (FrameLayout) itemView.findViewById(R.id.FLProfile_Pic);
            usernameButton = (FrameLayout) itemView.findViewById(R.id.FLUsername);
            playIcon = (RelativeLayout) itemView.findViewById(R.id.IVPlay);
        }

        /**
         * Uses HomeActivity.instance for the dialog but the caller's context for the task and the
         * player intent.
         */
        void showDownloadPrompt(final Context context, final Post post) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeActivity.instance);
            builder.setMessage("You should download video before playing! Do you want to download this video?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Code 4 is the value passed when the download is chosen from this prompt.
                    new HomeActivity.PostDownloadTask(post, context, 4).execute();
                }
            });
            builder.setNegativeButton("JUST PLAY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Plays from the remote media URL and, unlike the stored-file case in
                    // bindViewHolder, sets no From_Download extra.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("Video_Url", post.getMediaUrl());
                    context.startActivity(intent);
                }
            });
            builder.show();
        }
    }
}
