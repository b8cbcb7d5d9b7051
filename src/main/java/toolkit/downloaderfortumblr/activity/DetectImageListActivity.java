/*
 * Shows the SelectableItem list held by BatchSaveActivity.instance as a three-column grid of
 * thumbnails and starts one AutoDownloadService run for each selected item. onCreate reads the
 * shared list and binds an inline adapter that reuses ImageGridAdapter's cell holder. It also
 * wires the download button to downloadSelected. Selection is stored on each SelectableItem, so
 * anything else holding the same list sees it.
 */
package toolkit.downloaderfortumblr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.adapter.ImageGridAdapter;
import toolkit.downloaderfortumblr.model.SelectableItem;
import toolkit.downloaderfortumblr.service.AutoDownloadService;

/**
 * Shows the images the browse screen's page script reported; a tap selects an image, and the
 * download button saves every selected one.
 */
public class DetectImageListActivity extends AppCompatActivity {

    ArrayList<SelectableItem> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detect_image_list);
        // The list is taken by reference, not copied, so taps below change the very objects
        // BatchSaveActivity.instance holds. An empty list shows the TVEmpty message and leaves the
        // grid with no cells.
        images = BatchSaveActivity.instance.imageList;
        if (images.isEmpty()) findViewById(R.id.TVEmpty).setVisibility(View.VISIBLE);

        RecyclerView grid = (RecyclerView) findViewById(R.id.RVImageList);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new RecyclerView.Adapter<ImageGridAdapter.GridViewHolder>() {
            @Override
            public ImageGridAdapter.GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ImageGridAdapter.GridViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout_grid_item, parent, false));
            }

            @Override
            public void onBindViewHolder(final ImageGridAdapter.GridViewHolder holder, int position) {
                SelectableItem item = images.get(position);
                // The path is handed to Glide as is and cropped to fill the cell. The check mark
                // shows only for selected items, so the rebind that notifyItemChanged triggers
                // also refreshes the mark.
                Glide.with(DetectImageListActivity.this).load(item.getPath()).centerCrop().into(holder.thumb);
                holder.check.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder at tap time, not captured at bind
                        // time, so it stays right if cells have moved since binding.
                        SelectableItem item = images.get(holder.getAdapterPosition());
                        item.setSelected(!item.isSelected());
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });

        findViewById(R.id.FLDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSelected();
            }
        });
    }

    /**
     * Starts one download per selected image, each under an id of its own.
     */
    void downloadSelected() {
        // Ids start at the current time cast to int and rise by one per started item. For example,
        // three selected items get id, id+1 and id+2, so the downloads of one tap never share an
        // id.
        int id = (int) System.currentTimeMillis();
        int started = 0;
        for (SelectableItem item : images) {
            if (item.isSelected()) {
                Intent intent = new Intent(this, AutoDownloadService.class);
                intent.putExtra("Download_Url", item.getPath());
                intent.putExtra("Download_Id", id + started++);
                intent.putExtra("itsVideo", false);
                startService(intent);
            }
        }
        // started counts the services launched. A tap with nothing selected launches none and only
        // shows the toast.
        if (started == 0) {
            Toast.makeText(this, "Select atLeast one item to download", Toast.LENGTH_SHORT).show();
        }
    }
}
