/*
 * Reuses the photo grid for videos and changes only isVideo, so every cell shows the video mark.
 * Its own listener interfaces are wrapped onto ImageGridAdapter's, so taps, long taps and
 * selection behave exactly as in the photo grid.
 */
package toolkit.downloaderfortumblr.adapter;

import android.content.Context;

import java.util.ArrayList;

import toolkit.downloaderfortumblr.model.StoredPath;

/**
 * Grid of saved videos: the photo grid's cells and selection, each cell marked as a video.
 */
public class VideoGridAdapter extends ImageGridAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public VideoGridAdapter(Context context, ArrayList<StoredPath> items) {
        // There is no long-click listener at first; one set through setOnItemLongClickListener
        // replaces it.
        super(null, context, items);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // The argument has the parent's interface type, so this calls the parent's overload rather
        // than recursing.
        setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onGridItemClick(int position) {
                listener.onItemClick(position);
            }
        });
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        setOnItemLongClickListener(new ImageGridAdapter.OnItemLongClickListener() {
            @Override
            public void onGridItemLongClick(int position) {
                listener.onItemLongClick(position);
            }
        });
    }

    @Override
    boolean isVideo() {
        return true;
    }
}
