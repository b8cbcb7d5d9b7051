package toolkit.downloaderfortumblr.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import toolkit.downloaderfortumblr.R;
import toolkit.downloaderfortumblr.helperclass.MediaUtils;

@SuppressWarnings("deprecation")
public class HowToUseActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);

        // setStatusBarColor exists from Lollipop on; older versions keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The status bar colour only takes effect when the window draws the system bar
            // backgrounds and the bar is not translucent, so both flag changes are needed.
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar((Toolbar) findViewById(R.id.TBToolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // FragmentPagerAdapter keeps each created page fragment in the fragment manager, so
        // getItem runs only for a page that has not been created yet.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_how_to_use, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.watch:
                MediaUtils.openYoutubeVideo(getApplicationContext());
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * The framework needs this empty public constructor to recreate the fragment after state
         * loss. Input therefore travels in the arguments Bundle, not in fields.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_how_to_use, container, false);
            // Arguments must be set before the view is created, as createFragment does. Section 2
            // (BATCH DOWNLOAD) shows only the batch layout. Any other value, including section 1
            // (AUTO DOWNLOAD), shows only the auto layout.
            if (getArguments().getInt("ARG_SECTION_NUMBER", 0) == 2) {
                rootView.findViewById(R.id.LLBatchL).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.LLAutoL).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.LLAutoL).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.LLBatchL).setVisibility(View.GONE);
            }
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Section numbers are one-based: position 0 is stored as 1 and position 1 as 2.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return createFragment(position + 1);
        }

        PlaceholderFragment createFragment(int sectionNumber) {
            PlaceholderFragment f = new PlaceholderFragment();
            Bundle b = new Bundle();
            b.putInt("ARG_SECTION_NUMBER", sectionNumber);
            f.setArguments(b);
            return f;
        }

        /**
         * Must stay in step with getPageTitle, which names only positions 0 and 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 yield a null title; getCount keeps them from occurring.
            String title = null;
            switch (position) {
                case 0:
                    title = "AUTO DOWNLOAD";
                    break;
                case 1:
                    title = "BATCH DOWNLOAD";
                    break;

            }
            return title;
        }
    }
}
