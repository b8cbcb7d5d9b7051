package toolkit.downloaderfortumblr;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import toolkit.downloaderfortumblr.activity.HomeActivity;
import toolkit.downloaderfortumblr.service.AutoService;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launchShowsEmptyLayoutAndStartsAutoService() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.LLNPost).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.LLPost).getVisibility());
        Intent started;
        do {
            started = Shadows.shadowOf(home).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(AutoService.class.getName(), started.getComponent().getClassName());
    }
}
