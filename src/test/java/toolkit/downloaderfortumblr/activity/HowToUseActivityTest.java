/*
 * Checks the two-tab help screen under Robolectric. Each of its two fragment pages shows only the
 * layout for its own section, and selecting a tab moves the pager. The watch menu item launches a
 * video intent.
 */
package toolkit.downloaderfortumblr.activity;

import android.app.Application;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import toolkit.downloaderfortumblr.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HowToUseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachTabShowsItsOwnSection() {
        HowToUseActivity howTo = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        TabLayout tabs = (TabLayout) howTo.findViewById(R.id.tabs);
        assertEquals("AUTO DOWNLOAD", tabs.getTabAt(0).getText());
        assertEquals("BATCH DOWNLOAD", tabs.getTabAt(1).getText());
        ViewPager pager = (ViewPager) howTo.findViewById(R.id.container);
        // Both pages must already be attached after setup, so the loop below sees each section
        // once.
        assertEquals(2, howTo.getSupportFragmentManager().getFragments().size());
        for (Fragment page : howTo.getSupportFragmentManager().getFragments()) {
            // the page's position in the pager is its section number less one
            boolean auto = page.getArguments().getInt("ARG_SECTION_NUMBER") - 1 == 0;
            // Section 1, at position 0, shows only the auto layout, and section 2 shows only the
            // batch layout.
            assertEquals(auto ? View.VISIBLE : View.GONE, page.getView().findViewById(R.id.LLAutoL).getVisibility());
            assertEquals(auto ? View.GONE : View.VISIBLE, page.getView().findViewById(R.id.LLBatchL).getVisibility());
        }
        // Selecting the second tab must drive the pager to item 1, which shows the tabs and the
        // pager are linked.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void watchOpensTheDemoVideo() {
        HowToUseActivity howTo = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        howTo.onOptionsItemSelected(new RoboMenuItem(R.id.watch));
        // The intent is read from the application's shadow, so the activity's own startActivity
        // call is seen here.
        assertEquals("vnd.youtube:bmdzeBkdbXg", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
