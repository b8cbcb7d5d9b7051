/*
 * Base RecyclerView adapter that sends every row through a set of abstract hooks. Subclasses
 * report a content count and header/footer flags, create their holder type VH and bind it. The
 * final overrides route all creation and binding to those hooks and use a single view type.
 */
package toolkit.downloaderfortumblr.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

abstract class HeaderFooterAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public final int getItemCount() {
        int contentCount = getContentCount();
        // a header or a footer adds a single extra row
        return (!hasHeader() && !hasFooter() ? 0 : 1) + contentCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position reports type 0, so onCreateViewHolder always receives 0 as viewType,
        // whatever the header and footer flags are.
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContentViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast to VH is unchecked; it holds because every holder comes from
        // createContentViewHolder.
        bindContentViewHolder((VH) holder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored, so a partial update rebinds the whole row.
        onBindViewHolder(holder, position);
    }

    public abstract int getContentCount();

    protected abstract boolean hasHeader();

    protected abstract boolean hasFooter();

    protected abstract VH createContentViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindContentViewHolder(VH viewHolder, int position);

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
