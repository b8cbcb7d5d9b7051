/*
 * Shows saved StoredPath items as a grid of thumbnails on HeaderFooterAdapter, with no header or
 * footer. A plain tap goes to the click listener and a long tap to the long-click listener. In
 * selection mode, entered through startSelection, taps toggle StoredPath.selected and refresh a
 * count TextView found by walking up from the attached RecyclerView. clearSelection leaves
 * selection mode. removeItem and removeItems edit the shared list and notify the grid.
 */
package toolkit.downloaderfortumblr.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.model.StoredPath;

/**
 * Grid of saved photos. It works on the list it is given, which the activity shares with the
 * pager adapter and the delete tasks. In selection mode a tap toggles a cell instead of opening it;
 * selection lives in StoredPath.selected.
 */
public class ImageGridAdapter extends HeaderFooterAdapter<ImageGridAdapter.GridViewHolder> {

    public interface OnItemClickListener {
        void onGridItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onGridItemLongClick(int position);
    }

    private final Context context;
    private final ArrayList<StoredPath> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Set in onAttachedToRecyclerView. countView starts its search here and finds nothing before
     * the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Decides what a tap does. Only startSelection sets it and only clearSelection clears it.
     */
    private boolean selectionMode = false;

    public ImageGridAdapter(OnItemLongClickListener longClickListener, Context context, ArrayList<StoredPath> items) {
        this.longClickListener = longClickListener;
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * The thumbnail, not the whole cell, is the grid-side view for a caller that needs the
     * picture's bounds.
     */
    public static View getItemView(RecyclerView.ViewHolder holder) {
        return ((GridViewHolder) holder).thumb;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Enters selection mode with the item at position selected, delayMillis after the call.
     */
    public void startSelection(final int position, int delayMillis) {
        // The Runnable runs on the Handler of the calling thread after the delay. position is
        // captured now, so the list must still hold that index when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                selectionMode = true;
                items.get(position).setSelected(true);
                notifyDataSetChanged();
                showCount(countView());
            }
        }, delayMillis);
    }

    /**
     * Selects every item, or clears them all when all are already selected.
     */
    public void toggleSelectAll(ImageView checkView, TextView countView) {
        // select is true unless every item is already selected: 3 of 5 selected selects all 5,
        // while 5 of 5 clears all. An empty list gives 0 < 0, which is false, so it shows the
        // unchecked box.
        boolean select = getSelectedItems().size() < items.size();
        for (StoredPath item : items) {
            item.setSelected(select);
        }
        checkView.setImageResource(select ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        notifyDataSetChanged();
        showCount(countView);
    }

    public ArrayList<StoredPath> getSelectedItems() {
        ArrayList<StoredPath> selected = new ArrayList<>();
        for (StoredPath item : items) {
            // The flag is compared with Boolean.TRUE, so a null flag counts as unselected.
            if (Boolean.TRUE.equals(item.getSelected())) selected.add(item);
        }
        return selected;
    }

    public void clearSelection() {
        selectionMode = false;
        for (StoredPath item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * This removes from the shared list itself, so other holders of the list see the item gone.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Items no longer in the shared list are skipped.
     */
    public void removeItems(ArrayList<StoredPath> removed) {
        // The whole grid is rebound because the removed items may sit at scattered positions.
        items.removeAll(removed);
        notifyDataSetChanged();
    }

    private void showCount(TextView countView) {
        // A null view, which happens when no ancestor holds TVCount, leaves the count unshown.
        if (countView != null) countView.setText(String.valueOf(getSelectedItems().size()));
    }

    // The count sits in the fragment's selection bar, an ancestor's child of the grid.
    private TextView countView() {
        View view = recyclerView;
        // Walks up the parents until one contains a TVCount view, and stops with null once a
        // parent is not a View.
        while (view != null && view.findViewById(R.id.TVCount) == null) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? null : (TextView) view.findViewById(R.id.TVCount);
    }

    /**
     * VideoGridAdapter overrides this so every cell shows its video mark.
     */
    boolean isVideo() {
        return false;
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected boolean hasFooter() {
        return false;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    protected GridViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new GridViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_grid_item, parent, false));
    }

    @Override
    protected void bindContentViewHolder(final GridViewHolder holder, int position) {
        StoredPath item = items.get(position);
        // A document-tree path is a content Uri string, any other a plain file path.
        Object source = item.getMdPermission() ? Uri.parse(item.getPath()) : new File(item.getPath());
        Glide.with(context).load(source).centerCrop().into(holder.thumb);
        holder.videoMark.setVisibility(isVideo() ? View.VISIBLE : View.GONE);
        holder.check.setVisibility(Boolean.TRUE.equals(item.getSelected()) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the cell may have moved since it was
                // bound.
                int position = holder.getAdapterPosition();
                if (selectionMode) {
                    StoredPath item = items.get(position);
                    // Toggles the flag, with null treated as unselected; notifyItemChanged rebinds
                    // just this cell to show or hide its check mark.
                    item.setSelected(!Boolean.TRUE.equals(item.getSelected()));
                    notifyItemChanged(position);
                    showCount(countView());
                } else if (clickListener != null) {
                    clickListener.onGridItemClick(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long taps are ignored in selection mode. Returning true in every case keeps the
                // plain click from also firing after a long press.
                if (!selectionMode && longClickListener != null) {
                    longClickListener.onGridItemLongClick(holder.getAdapterPosition());
                }
                return true;
            }
        });
    }

    /**
     * A grid cell: the picture, the video mark and the selection mark.
     */
    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        ImageView videoMark;
        public ImageView check;

        public GridViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.IVThumb);
            videoMark = (ImageView) itemView.findViewById(R.id.IVVideoMark);
            check = (ImageView) itemView.findViewById(R.id.IVSelected);
        }
    }
}
