package ca.garbenia.simplyalarmholo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithThreeEmptyPagesAndTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Timers", pager.getAdapter().getPageTitle(MConstants.TIMER_FRAGMENT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyAlarmListLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTimerListLayout).getVisibility());
        pager.setCurrentItem(MConstants.PDO_FRAGMENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyPDOListLayout).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, drawer.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        drawer.performItemClick(null, MConstants.HOME, MConstants.HOME);
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(MConstants.ALARM_FRAGMENT, pager.getCurrentItem());
    }
}
