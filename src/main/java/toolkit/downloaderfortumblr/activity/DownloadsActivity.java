/*
 * Shows the user's downloaded media in two tabs, photos and videos, and lets the user view, share,
 * repost and delete it. onCreate reads every stored path from PostDatabase, deletes records whose
 * files are gone, and fills the static images and videos lists that both fragments, their adapters
 * and the two delete tasks all read. The photo tab joins a three-column grid and a full-screen
 * pager through a gallery transition. Both tabs enter a selection mode on long-press and leave it
 * through onBackPressed. Each delete task removes the file, its database record and its media
 * store entry off the main thread, then updates the adapters and calls onBackPressed.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.adapter.GalleryPagerAdapter;
import toolkit.downloaderfortumblr.adapter.ImageGridAdapter;
import toolkit.downloaderfortumblr.adapter.VideoGridAdapter;
import toolkit.downloaderfortumblr.helperclass.GallaryView.animation.listener.GalleryListener;
import toolkit.downloaderfortumblr.helperclass.GallaryView.pager.ZoomOutPageTransformer;
import toolkit.downloaderfortumblr.helperclass.GallaryView.pager.holder.PageHolder;
import toolkit.downloaderfortumblr.helperclass.GallaryView.settings.Settings;
import toolkit.downloaderfortumblr.helperclass.GallaryView.transition.Gallery;
import toolkit.downloaderfortumblr.helperclass.GallaryView.transition.GalleryBuilder;
import toolkit.downloaderfortumblr.helperclass.GallaryView.transition.provider.ViewProvider;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;
import toolkit.downloaderfortumblr.helperclass.PostDatabase;
import toolkit.downloaderfortumblr.model.StoredPath;

public class DownloadsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and used by the fragments and the static delete tasks as the Context
     * for dialogs, sharing and media store updates, and as the source of the status bar height.
     */
    public static DownloadsActivity currentInstance;
    /**
     * Photo entries in reverse database order. The grid adapter and the gallery pager adapter are
     * both built over this one list, so a position in one is the same position in the other.
     */
    private static ArrayList<StoredPath> images = new ArrayList<>();
    /**
     * Video entries, kept in the order the database returns them; the video grid and the player
     * launch both index into this list.
     */
    public static ArrayList<StoredPath> videos = new ArrayList<>();
    /**
     * The tab pager. Its current item, 0 for photos and 1 for videos, picks the branch in
     * onBackPressed and the list that DeleteSingleTask indexes into.
     */
    private static ViewPager viewPager;
    /**
     * Set by a long-press on a grid item and cleared by onBackPressed, which also hides that tab's
     * selection bar.
     */
    private static boolean videoSelectionMode = false;
    public static boolean imageSelectionMode = false;

    /**
     * Looks the platform's "status_bar_height" dimension up by name. getIdentifier returns 0 when
     * nothing matches, and the method then returns 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Back is handled in layers: an open full-screen photo gallery closes first. Otherwise the
     * current tab's selection mode is left. Only when neither applies does the activity handle
     * back normally.
     */
    @Override
    public void onBackPressed() {
        if (!DownloadedImageFragment.gallery.isClosed())
            DownloadedImageFragment.gallery.close(true);
        else {
            // The video tab is page 1, as getItem in MainPagerAdapter shows.
            if (viewPager.getCurrentItem() == 1) {
                if (videoSelectionMode) {
                    videoSelectionMode = false;
                    // The slide_up animation starts first and the bar is set GONE 100 ms later, so
                    // the animation is visible before the view disappears.
                    DownloadedVideoFragment.rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DownloadedVideoFragment.rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.GONE);
                        }
                    }, 100);
                    // Video selection is cleared at once, while the photo branch below waits 200
                    // ms, after its bar has been hidden at 100 ms.
                    DownloadedVideoFragment.videoAdapter.clearSelection();
                } else
                    super.onBackPressed();
            } else if (viewPager.getCurrentItem() == 0) {
                if (imageSelectionMode) {
                    imageSelectionMode = false;
                    DownloadedImageFragment.rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DownloadedImageFragment.rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.GONE);
                        }
                    }, 100);
                    // Clears the grid's selection after the selection bar has already gone, so the
                    // checks vanish only once the bar is hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DownloadedImageFragment.gridAdapter.clearSelection();
                        }
                    }, 200);
                } else
                    super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A null bundle means a fresh start. Static scroll state left by an earlier activity is
        // wiped here, while on recreation it is kept so the image fragment can restore it. This
        // must run before super.onCreate, which may recreate the fragments and their views.
        if (savedInstanceState == null) DownloadedImageFragment.resetSavedState();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        // Set before the fragments are created, because their onCreateView reads currentInstance
        // on pre-Lollipop devices.
        currentInstance = this;
        // From Lollipop the window draws its own status bar background in colorPrimaryDark instead
        // of a translucent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.TBToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Every stored record is sorted by its file suffix into images or videos. A record whose
        // file no longer exists is deleted from the database and left out.
        PostDatabase db = new PostDatabase(getApplicationContext());
        ArrayList<StoredPath> allPaths = db.getPaths();
        images.clear();
        videos.clear();
        for (int i = 0; i < allPaths.size(); i++) {
            // The suffix test is case-sensitive. "a.gif" counts as an image and "b.mkv" as a
            // video, but a path ending in ".JPG" matches neither branch and stays in the database
            // without being shown.
            if (allPaths.get(i).getPath().endsWith(".jpg") || allPaths.get(i).getPath().endsWith(".png") || allPaths.get(i).getPath().endsWith(".gif")) {
                Boolean needToRemove = false;
                // When getMdPermission is true, the path is a document Uri string and is checked
                // through DocumentFile. Otherwise it is a plain filesystem path checked with File.
                if (allPaths.get(i).getMdPermission()) {
                    if (!DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(allPaths.get(i).getPath())).exists()) {
                        db.deletePath(allPaths.get(i).getPath());
                        needToRemove = true;
                    }
                } else {
                    if (!new File(allPaths.get(i).getPath()).exists()) {
                        db.deletePath(allPaths.get(i).getPath());
                        needToRemove = true;
                    }
                }
                // Kept entries are rebuilt as new StoredPath objects from the path and the flag,
                // with the third argument false.
                if (!needToRemove)
                    images.add(new StoredPath(allPaths.get(i).getPath(), allPaths.get(i).getMdPermission(), false));
            } else if (allPaths.get(i).getPath().endsWith(".mp4") || allPaths.get(i).getPath().endsWith(".mkv")) {
                Boolean needToRemove = false;
                if (allPaths.get(i).getMdPermission()) {
                    if (!DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(allPaths.get(i).getPath())).exists()) {
                        db.deletePath(allPaths.get(i).getPath());
                        needToRemove = true;
                    }
                } else {
                    if (!new File(allPaths.get(i).getPath()).exists()) {
                        db.deletePath(allPaths.get(i).getPath());
                        needToRemove = true;
                    }
                }
                if (!needToRemove)
                    videos.add(new StoredPath(allPaths.get(i).getPath(), allPaths.get(i).getMdPermission(), false));
            }
        }
        // Only the photo list is reversed; the video list keeps database order.
        if (!images.isEmpty())
            Collections.reverse(images);
        // The adapter supplies the two tab fragments, and setupWithViewPager takes the tab titles
        // from getPageTitle.
        MainPagerAdapter mainPager = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(mainPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The scroll fields are static. They are filled here and kept for the recreated image
     * fragment's view, which restores and then clears them; onCreate clears them when nothing is
     * restored. saveScrollState needs the image fragment's view to exist, because it reads
     * gallery, pagerAdapter, pager and gridView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DownloadedImageFragment.saveScrollState();
        super.onSaveInstanceState(outState);
    }


    /**
     * Photo tab. Its views and adapters sit in static fields so that the activity and the static
     * delete tasks can reach them. A grid tap opens the gallery pager at that photo, and a
     * long-press starts selection. Actions from the selection bar and from the full-screen bottom
     * bar all go through onClick.
     */
    public static class DownloadedImageFragment extends Fragment implements View.OnClickListener, ImageGridAdapter.OnItemClickListener, GalleryListener, ImageGridAdapter.OnItemLongClickListener {

        /**
         * Replaced on every onCreateView and read by the activity's onBackPressed and
         * updateEmptyViews.
         */
        public static View rootView;
        static ImageGridAdapter gridAdapter;
        public static GalleryPagerAdapter pagerAdapter;
        /**
         * Set when a photo is deleted from the full-screen view. DeleteSingleTask then skips its
         * closing onBackPressed and resets the flag.
         */
        static boolean suppressBackPress = false;
        static RecyclerView gridView;
        static ViewPager pager;
        /**
         * Joins the grid and pager views for the open and close transition. The activity checks
         * isClosed to decide what back does.
         */
        public static Gallery<Integer> gallery;
        /**
         * A value of -1 means there is nothing to restore. Otherwise it is the pager page that was
         * open when state was saved.
         */
        private static int savedPagerPosition = -1;
        /**
         * Adapter position of the first visible grid child at save time, or -1.
         */
        private static int savedGridPosition = -1;
        /**
         * Pixel distance of that child's top from the grid's top padding, passed back to
         * scrollToPositionWithOffset.
         */
        private static int savedOffset;
        /**
         * Updated from onPageScrolled and used as the index into images for full-screen share,
         * repost and delete.
         */
        int currentPage;

        View backgroundView;
        Toolbar fullToolbar;
        LinearLayout bottomBar;
        private Settings gallerySettings;

        /**
         * Returns all three fields to "nothing saved".
         */
        public static void resetSavedState() {
            savedPagerPosition = -1;
            savedGridPosition = -1;
            savedOffset = 0;
        }

        /**
         * Records the open pager page, but only when the gallery is open and the pager has pages;
         * otherwise it records -1. Records the grid position from the first attached child.
         * Example: a first child at adapter position 6, with top 40 and top padding 8, gives
         * position 6 and offset 32.
         */
        public static void saveScrollState() {
            resetSavedState();
            savedPagerPosition = gallery.isClosed() || pagerAdapter.getCount() == 0 ? -1 : pager.getCurrentItem();
            // With an empty grid there are no children, so both grid fields stay as
            // resetSavedState left them.
            if (gridView.getChildCount() > 0) {
                View childAt = gridView.getChildAt(0);
                savedGridPosition = gridView.getChildAdapterPosition(childAt);
                savedOffset = childAt.getTop() - gridView.getPaddingTop();
            }
        }

        /**
         * Publishes its views to the static fields and builds the three-column grid and the
         * gallery pager over the shared images list. It then links them with GalleryBuilder,
         * restores any saved pager and scroll state, and shows the empty message when there are no
         * photos.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_downloaded_image_list, container, false);
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.TBToolbar);
            toolbar.setTitle("Downloads");
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            // This layout has its own TabLayout, bound to the activity's static viewPager so the
            // tabs follow the outer pager.
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            gridView = (RecyclerView) rootView.findViewById(R.id.advanced_grid);
            pager = (ViewPager) rootView.findViewById(R.id.advanced_pager);
            backgroundView = rootView.findViewById(R.id.advanced_full_background);
            bottomBar = (LinearLayout) rootView.findViewById(R.id.LLBottomBar);
            fullToolbar = (Toolbar) rootView.findViewById(R.id.advanced_full_toolbar);
            fullToolbar.setNavigationIcon(R.drawable.back);
            fullToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set state to closed when the Up button is clicked
                    if (!gallery.isClosed())
                        gallery.close(true);
                    else
                        getActivity().onBackPressed();
                }
            });
            // Below Lollipop, the top margin of the list container is twice the action bar size
            // plus half the status bar height; from Lollipop it is only twice the action bar size.
            // The cast applies before the doubling. Example: a 168 px action bar gives 336 px, and
            // a 72 px status bar adds 36 for 372 px.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize}
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutParams.topMargin = (int) styledAttributes.getDimension(0, 0) * 2;
            } else {
                layoutParams.topMargin = (currentInstance.getStatusBarHeight() / 2) + (int) styledAttributes.getDimension(0, 0) * 2;
            }
            // The TypedArray is recycled once its one value has been read.
            styledAttributes.recycle();
            rootView.findViewById(R.id.LLRV).setLayoutParams(layoutParams);
            gallerySettings = new Settings();
            gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            gridView.setItemAnimator(new DefaultItemAnimator());
            gridAdapter = new ImageGridAdapter(this, getActivity(), images);
            gridView.setAdapter(gridAdapter);
            gridAdapter.setOnItemClickListener(this);
            pagerAdapter = new GalleryPagerAdapter(pager, getActivity(), images);
            pagerAdapter.setSettings(gallerySettings);
            pager.setAdapter(pagerAdapter);
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
            // onPageScrolled reports the page left of the current scroll, which equals the shown
            // page once the pager settles. The other two callbacks are left empty.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    currentPage = position;
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            rootView.findViewById(R.id.RLSelectionMode).setOnClickListener(this);
            rootView.findViewById(R.id.FLBack).setOnClickListener(this);
            rootView.findViewById(R.id.FLShare).setOnClickListener(this);
            rootView.findViewById(R.id.FLDelete).setOnClickListener(this);
            rootView.findViewById(R.id.FLCheck).setOnClickListener(this);
            rootView.findViewById(R.id.FLRepost).setOnClickListener(this);
            rootView.findViewById(R.id.FLDeleteA).setOnClickListener(this);
            rootView.findViewById(R.id.FLShareA).setOnClickListener(this);
            // Gives the gallery the grid cell view for a photo index, or null when no view holder
            // is bound at that layout position.
            ViewProvider gridProvider = new ViewProvider() {
                @Override
                public View getView(int index) {
                    final RecyclerView.ViewHolder viewHolder = gridView.findViewHolderForLayoutPosition(index);
                    if (viewHolder == null) return null;
                    return ImageGridAdapter.getItemView(viewHolder);
                }
            };
            // Gives the gallery the pager page view for an index, or null when the pager adapter
            // holds no page for it.
            ViewProvider pagerProvider = new ViewProvider() {
                @Override
                public View getView(int index) {
                    final PageHolder holder = pagerAdapter.getPageHolder(index);
                    if (holder == null) return null;
                    return GalleryPagerAdapter.getPageView(holder);
                }
            };
            gallery = GalleryBuilder.withGrid(gridView, gridProvider).withPager(pager, pagerProvider);
            gallery.setListener(this);
            // When a pager page was saved, the full-screen views are made fully visible at once,
            // with transition 1, before the gallery is reopened without animation below.
            if (savedPagerPosition != -1) {
                onTransitionProgress(1, false);
            }
            gridAdapter.refresh();
            // Saved positions are checked against the current list size, because onCreate rebuilds
            // images and may have dropped records whose files were removed.
            if (savedPagerPosition != -1 && savedPagerPosition < images.size()) {
                pagerAdapter.setInteractive(true);
                // The pager is made interactive before opening, just as in onGridItemClick.
                gallery.openAt(savedPagerPosition, false);
            }
            if (savedGridPosition != -1 && savedGridPosition < images.size()) {
                final GridLayoutManager layoutManager = (GridLayoutManager) gridView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(savedGridPosition, savedOffset);
            }
            // Cleared after use, so a later view creation with nothing saved does not apply these
            // positions again.
            resetSavedState();
            if (images.size() == 0)
                rootView.findViewById(R.id.TVNOImage).setVisibility(View.VISIBLE);
            return rootView;
        }

        /**
         * Gallery callback, where transition runs from 0 (closed) to 1 (fully open). At 0 the
         * pager, background, toolbar and bottom bar are all GONE. Above 0 they are visible, with
         * alpha scaled by transition; for example, 0.5 gives a background alpha of 127. The pager
         * stops being interactive only once the close has settled at 0.
         */
        @Override
        public void onTransitionProgress(float transition, boolean settling) {
            pager.setVisibility(transition == 0 ? View.GONE : View.VISIBLE);
            backgroundView.setVisibility(transition == 0 ? View.GONE : View.VISIBLE);
            backgroundView.getBackground().setAlpha((int) (transition * 255));
            fullToolbar.setVisibility(transition == 0 ? View.GONE : View.VISIBLE);
            fullToolbar.setAlpha(transition);
            bottomBar.setVisibility(transition != 0 ? View.VISIBLE : View.GONE);
            bottomBar.setAlpha(transition);
            if (settling && transition == 0) {
                pagerAdapter.setInteractive(false);
            }
        }

        /**
         * Makes the pager interactive, then opens the gallery at the tapped photo with animation.
         */
        @Override
        public void onGridItemClick(int position) {
            pagerAdapter.setInteractive(true);
            gallery.openAt(position, true);
        }

        /**
         * Enters selection mode, shows the selection bar with slide_down, and marks the pressed
         * item as the first selection.
         */
        @Override
        public void onGridItemLongClick(int position) {
            imageSelectionMode = true;
            rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
            gridAdapter.startSelection(position, 0);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.FLBack:
                    getActivity().onBackPressed();
                    break;
                // Selects or deselects every photo and updates the check icon and the selected
                // count shown in the bar.
                case R.id.FLCheck:
                    gridAdapter.toggleSelectAll((ImageView) rootView.findViewById(R.id.IVCheck), (TextView) rootView.findViewById(R.id.TVCount));
                    break;
                // With nothing selected, the user gets a toast and nothing is shared.
                case R.id.FLShare:
                    MediaUtils.animateView(view);
                    final ArrayList<StoredPath> selectedItems = gridAdapter.getSelectedItems();
                    if (selectedItems.size() == 0) {
                        Toast.makeText(getActivity(), "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    } else if (selectedItems.size() == 1) {
                        // A single item goes through MediaUtils.shareMedia, where the last
                        // argument is false here and true in the video fragment. Two or more items
                        // are sent as one ACTION_SEND_MULTIPLE with file Uris, or the stored
                        // document Uris of files saved in the chosen folder.
                        MediaUtils.shareMedia(currentInstance, selectedItems.get(0), false);
                    } else {
                        Intent intentShareFile = new Intent();
                        intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "TumblrSave By Sample Studio Images share");
                        intentShareFile.setType("image/*");
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (StoredPath s : selectedItems) {
                            uris.add(s.getMdPermission() ? Uri.parse(s.getPath()) : Uri.fromFile(new File(s.getPath())));
                        }
                        // Asks the system to let the chosen app read the content Uris in the
                        // stream extra.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(Intent.createChooser(intentShareFile, "Share " + uris.size() + " Images using.."));
                    }
                    break;
                // Full-screen share sends only the photo on the current pager page.
                case R.id.FLShareA:
                    MediaUtils.animateView(view);
                    MediaUtils.shareMedia(currentInstance, images.get(currentPage), false);
                    break;
                // Deletion asks for confirmation first. A single photo is sent to DeleteSingleTask
                // as its index in images, found by matching paths. Two or more go to
                // DeleteMultipleTask as the selected items themselves.
                case R.id.FLDelete:
                    final ArrayList<StoredPath> itemsToDelete = gridAdapter.getSelectedItems();
                    if (itemsToDelete.size() == 0) {
                        Toast.makeText(getActivity(), "Select atLeast one item to delete", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentInstance);
                        if (itemsToDelete.size() == 1)
                            builder.setMessage("Are you sure you want to delete this photo?");
                        else
                            builder.setMessage("Are you sure you want to delete this photos?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (itemsToDelete.size() == 1) {
                                    int index = 0;
                                    for (StoredPath s : images) {
                                        if (s.getPath().equals(itemsToDelete.get(0).getPath())) {
                                            break;
                                        }
                                        index++;
                                    }
                                    new DeleteSingleTask(getActivity(), index).execute();
                                } else {
                                    new DeleteMultipleTask(getActivity(), itemsToDelete).execute();
                                }
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.show();
                    }
                    break;
                // Full-screen delete: after confirmation the gallery closes and suppressBackPress
                // is set. Without it, the task's closing onBackPressed would find the gallery
                // closed and no selection mode, and would leave the activity. The task starts 300
                // ms later and reads currentPage only at that moment.
                case R.id.FLDeleteA:
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentInstance);
                    builder.setMessage("Are you sure you want to delete this photo?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            gallery.close(true);
                            suppressBackPress = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new DeleteSingleTask(getActivity(), currentPage).execute();
                                }
                            }, 300);
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                    break;
                // Reposts the current page's photo. Any exception from the share call is reported
                // as the app being missing and is logged.
                case R.id.FLRepost:
                    try {
                        MediaUtils.shareToTumblr(currentInstance, images.get(currentPage), false);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Tumblr is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }


    /**
     * Video tab. It shows a two-column grid over the shared videos list, opens VideoPlayerActivity
     * on tap, and offers the same selection, share and delete flow as the photo tab.
     */
    public static class DownloadedVideoFragment extends Fragment implements View.OnClickListener, VideoGridAdapter.OnItemClickListener, VideoGridAdapter.OnItemLongClickListener {
        public static View rootView;
        public static VideoGridAdapter videoAdapter;
        /**
         * Assigned in onCreate so the current fragment instance is reachable statically.
         */
        public static DownloadedVideoFragment instance;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            instance = this;
            setHasOptionsMenu(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_downloaded_video_list, container, false);
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.TBToolbar);
            toolbar.setTitle("Downloads");
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            rootView.findViewById(R.id.RLSelectionMode).setOnClickListener(this);
            rootView.findViewById(R.id.FLBack).setOnClickListener(this);
            rootView.findViewById(R.id.FLShare).setOnClickListener(this);
            rootView.findViewById(R.id.FLDelete).setOnClickListener(this);
            rootView.findViewById(R.id.FLCheck).setOnClickListener(this);
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            RecyclerView videoRecyclerView = (RecyclerView) rootView.findViewById(R.id.RVVideoList);
            // Same top-margin rule as the photo tab: twice the action bar size, plus half the
            // status bar height below Lollipop.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize}
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutParams.topMargin = (int) styledAttributes.getDimension(0, 0) * 2;
            } else {
                layoutParams.topMargin = (currentInstance.getStatusBarHeight() / 2) + (int) styledAttributes.getDimension(0, 0) * 2;
            }
            styledAttributes.recycle();
            rootView.findViewById(R.id.RLVideo_List).setLayoutParams(layoutParams);
            videoAdapter = new VideoGridAdapter(getActivity(), videos);
            // Two columns, with fixed size declared, since item changes do not alter the list's
            // dimensions.
            videoRecyclerView.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2));
            videoRecyclerView.setHasFixedSize(true);
            videoRecyclerView.setAdapter(videoAdapter);
            videoAdapter.setOnItemClickListener(this);
            videoAdapter.setOnItemLongClickListener(this);
            if (videos.size() == 0)
                rootView.findViewById(R.id.TVNOVideo).setVisibility(View.VISIBLE);
            return rootView;
        }

        /**
         * Plays the tapped video. "Video_Url" carries the stored path, which may be a filesystem
         * path or a document Uri string, and "From_Download" marks where the player was opened
         * from.
         */
        @Override
        public void onItemClick(int position) {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("Video_Url", videos.get(position).getPath());
            intent.putExtra("From_Download", true);
            startActivity(intent);
        }

        /**
         * Enters video selection mode, shows the bar with slide_down, and marks the pressed item
         * as selected.
         */
        @Override
        public void onItemLongClick(int position) {
            videoSelectionMode = true;
            rootView.findViewById(R.id.RLSelectionMode).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.RLSelectionMode).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down));
            videoAdapter.startSelection(position, 0);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.FLBack:
                    getActivity().onBackPressed();
                    break;
                case R.id.FLCheck:
                    videoAdapter.toggleSelectAll((ImageView) rootView.findViewById(R.id.IVCheck), (TextView) rootView.findViewById(R.id.TVCount));
                    break;
                case R.id.FLShare:
                    MediaUtils.animateView(view);
                    final ArrayList<StoredPath> selectedItems = videoAdapter.getSelectedItems();
                    if (selectedItems.size() == 0) {
                        Toast.makeText(getActivity(), "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    } else if (selectedItems.size() == 1) {
                        // A single video goes through shareMedia with true as its last argument,
                        // where the photo tab passes false.
                        MediaUtils.shareMedia(currentInstance, selectedItems.get(0), true);
                    } else {
                        // Two or more videos are sent as one multiple-send intent, using file Uris
                        // or the stored document Uris, as in the photo tab.
                        Intent intentShareFile = new Intent();
                        intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "TumblrSave By Sample Studio videos share");
                        intentShareFile.setType("video/*");
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (StoredPath s : selectedItems) {
                            uris.add(s.getMdPermission() ? Uri.parse(s.getPath()) : Uri.fromFile(new File(s.getPath())));
                        }
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(Intent.createChooser(intentShareFile, "Share " + uris.size() + " videos using.."));
                    }
                    break;
                // Same confirmation and deletion flow as the photo tab, except that the
                // single-item index is looked up in videos.
                case R.id.FLDelete:
                    final ArrayList<StoredPath> itemsToDelete = videoAdapter.getSelectedItems();
                    if (itemsToDelete.size() == 0) {
                        Toast.makeText(getActivity(), "Select atLeast one item to delete", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentInstance);
                        if (itemsToDelete.size() == 1)
                            builder.setMessage("Are you sure you want to delete this video?");
                        else
                            builder.setMessage("Are you sure you want to delete this videos?");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (itemsToDelete.size() == 1) {
                                    int index = 0;
                                    for (StoredPath s : videos) {
                                        if (s.getPath().equals(itemsToDelete.get(0).getPath())) {
                                            break;
                                        }
                                        index++;
                                    }
                                    new DeleteSingleTask(getActivity(), index).execute();
                                } else {
                                    new DeleteMultipleTask(getActivity(), itemsToDelete).execute();
                                }
                            }
                        });
                        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.show();
                    }
                    break;
            }
        }
    }


    /**
     * Deletes one item, given by its position in the list of the tab that is current when the task
     * runs. It shows a non-cancelable progress dialog with a maximum of 1 that is never advanced.
     */
    private static class DeleteSingleTask extends AsyncTask<Void, Void, Void> {
        Context context;
        int position;
        ProgressDialog progressDialog;

        DeleteSingleTask(Context context, int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("deleting..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list is chosen from viewPager's current item at run time, so the position is
            // only meaningful if the tab has not changed since the task was created.
            StoredPath storedPath;
            if (viewPager.getCurrentItem() == 1)
                storedPath = videos.get(position);
            else
                storedPath = images.get(position);
            // Document Uris are deleted through DocumentFile and plain paths through File. The
            // boolean results are not checked.
            if (storedPath.getMdPermission()) {
                DocumentFile.fromSingleUri(currentInstance, Uri.parse(storedPath.getPath())).delete();
            } else {
                File file = new File(storedPath.getPath());
                file.delete();
            }
            // The database record is removed whatever the outcome of the file deletion.
            PostDatabase db = new PostDatabase(context);
            db.deletePath(storedPath.getPath());
            // The media store table is chosen by the current tab: photos on page 0, videos
            // otherwise.
            String mimeType;
            if (viewPager.getCurrentItem() == 0)
                mimeType = "image/*";
            else
                mimeType = "video/*";
            // Runs on the background thread. The File is built from the stored path, which for a
            // document Uri is the Uri text itself.
            currentInstance.updateMediaStore(context, new File(storedPath.getPath()), mimeType);
            return null;
        }

        /**
         * Runs on the main thread. It dismisses the dialog first, so the dialog goes away even if
         * a later step throws. It then removes the item from the current tab's adapter and
         * refreshes the empty messages. Last, it calls onBackPressed, which leaves selection mode,
         * unless a full-screen delete asked to skip it.
         */
        @Override
        protected void onPostExecute(Void v) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (viewPager.getCurrentItem() == 1) {
                    if (DownloadedVideoFragment.videoAdapter != null)
                        DownloadedVideoFragment.videoAdapter.removeItem(position);
                    currentInstance.updateEmptyViews();
                } else {
                    // The grid removes the item at that position. The pager, built over the same
                    // images list, is told to rebind its pages.
                    if (DownloadedImageFragment.gridAdapter != null)
                        DownloadedImageFragment.gridAdapter.removeItem(position);
                    if (DownloadedImageFragment.pagerAdapter != null)
                        DownloadedImageFragment.pagerAdapter.notifyDataSetChanged();
                    currentInstance.updateEmptyViews();
                }
                if (!DownloadedImageFragment.suppressBackPress)
                    currentInstance.onBackPressed();
                else
                    DownloadedImageFragment.suppressBackPress = false;
            } catch (Exception ignored) {

            }

            super.onPostExecute(v);
        }
    }

    /**
     * Deletes a list of selected items in one pass, advancing the progress bar by one per item so
     * the dialog's maximum is the item count.
     */
    private static class DeleteMultipleTask extends AsyncTask<Void, Integer, Void> {
        Context context;
        ArrayList<StoredPath> items;
        ProgressDialog progressDialog;

        DeleteMultipleTask(Context context, ArrayList<StoredPath> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Deleting files...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(items.size());
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int progress = 0;
            for (StoredPath storedPath : items) {
                if (storedPath.getMdPermission()) {
                    DocumentFile.fromSingleUri(context, Uri.parse(storedPath.getPath())).delete();
                } else {
                    File file = new File(storedPath.getPath());
                    file.delete();
                }
                // A new PostDatabase is created for each item to remove its record.
                PostDatabase db = new PostDatabase(context);
                db.deletePath(storedPath.getPath());
                String mimeType;
                if (storedPath.getPath().endsWith(".jpg") || storedPath.getPath().endsWith(".png") || storedPath.getPath().endsWith(".gif"))
                    mimeType = "image/*";
                else
                    mimeType = "video/*";
                // Uses currentInstance as the Context here, where DeleteSingleTask passes the
                // task's own context.
                currentInstance.updateMediaStore(currentInstance, new File(storedPath.getPath()), mimeType);
                // Reports the count done so far; after the third item, for example, the bar shows
                // 3 out of items.size().
                publishProgress(++progress);
            }
            return null;
        }

        /**
         * Runs on the main thread, so the dialog is updated safely from the background loop's
         * reports.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // The adapters' removeItems take the items out of the shared lists that back
                // them, here on the main thread.
                // Selection is cleared after the removal, and onBackPressed then leaves selection
                // mode. Exceptions are swallowed, as in DeleteSingleTask.
                if (viewPager.getCurrentItem() == 1) {
                    if (DownloadedVideoFragment.videoAdapter != null) {
                        DownloadedVideoFragment.videoAdapter.removeItems(items);
                        DownloadedVideoFragment.videoAdapter.clearSelection();
                    }
                    currentInstance.updateEmptyViews();
                } else {
                    if (DownloadedImageFragment.gridAdapter != null) {
                        DownloadedImageFragment.gridAdapter.removeItems(items);
                        DownloadedImageFragment.gridAdapter.clearSelection();
                    }
                    if (DownloadedImageFragment.pagerAdapter != null)
                        DownloadedImageFragment.pagerAdapter.notifyDataSetChanged();
                    currentInstance.updateEmptyViews();
                }
                // Since the deleted items came from a selection, this call leaves selection mode
                // and hides the bar.
                currentInstance.onBackPressed();
            } catch (Exception ignored) {

            }
            super.onPostExecute(v);
        }
    }

    /**
     * Only ever shows the empty messages and never hides them; both fragments' root views must
     * already have been created.
     */
    public void updateEmptyViews() {
        if (images.size() == 0)
            DownloadedImageFragment.rootView.findViewById(R.id.TVNOImage).setVisibility(View.VISIBLE);
        if (videos.size() == 0)
            DownloadedVideoFragment.rootView.findViewById(R.id.TVNOVideo).setVisibility(View.VISIBLE);
    }

    public void updateMediaStore(Context context, File f, String mimeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                if (mimeType.equals("video/*"))
                    context.getContentResolver().delete(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "= ?",
                            new String[]{f.getAbsolutePath()});
                else
                    context.getContentResolver().delete(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.MediaColumns.DATA + "= ?",
                            new String[]{f.getAbsolutePath()});
            } catch (SecurityException e) {
                // Android 10 and later refuse entries the app did not register (scanMedia could
                // not); the scanner is told of the deleted file instead.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.fromFile(f)));
        }
    }

    /**
     * Supplies the two tabs. FragmentPagerAdapter calls getItem only when no fragment exists yet
     * for a position, so existing fragments are reused.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Index 0 gives the photo tab and any other index the video tab; getCount keeps the
            // index to 0 or 1.
            return index == 0 ? new DownloadedImageFragment() : new DownloadedVideoFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the two tabs; any other position gets null.
            switch (position) {
                case 0:
                    return "PHOTOS";
                case 1:
                    return "VIDEOS";
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
