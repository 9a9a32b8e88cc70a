/*
 * Robolectric tests of MainActivity's shell: the three-page pager with its empty-list layouts, the
 * navigation drawer toggled from the home button, and the intent actions that open the add-alarm
 * and add-timer dialogs. Each test builds a fresh activity and idles the main looper after each
 * change, so fragment views exist before they are looked up.
 */
package ca.garbenia.simplyalarmholo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithThreeEmptyPagesAndTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pages' fragments attach through posted work. Without idling, their empty layouts
        // would not be found.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Timers", pager.getAdapter().getPageTitle(MConstants.TIMER_FRAGMENT));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyAlarmListLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTimerListLayout).getVisibility());
        // The overview page is checked only after the pager is moved to it and the looper has
        // idled.
        pager.setCurrentItem(MConstants.PDO_FRAGMENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyPDOListLayout).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The first home click hides the drawer and the second shows it again. Picking the HOME
        // row both hides it and selects the alarms page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, drawer.getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        drawer.performItemClick(null, MConstants.HOME, MConstants.HOME);
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(MConstants.ALARM_FRAGMENT, pager.getCurrentItem());
    }

    @Test
    public void afterPausesAndResumesEachAddActionOpensOneDialogOnItsPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Three pause and resume cycles come first, so any dialog-opening work repeated per resume
        // would show up as extra dialogs.
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        // The two arrays run in parallel: each action is paired with a view expected in the dialog
        // it opens.
        String[] actions = {MConstants.ADD_ALARM_ACTION, MConstants.ADD_TIMER_ACTION};
        int[] dialogViews = {R.id.chb_set_repeating, R.id.et_timer_seconds};
        for (int i = 0; i < 2; i++) {
            // Resetting before each round makes the count of one cover only the dialog opened by
            // this round's intent.
            ShadowDialog.reset();
            // newIntent between pause and resume is how a running activity receives a new launch.
            controller.pause().newIntent(new Intent(actions[i])).resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(dialogViews[i]));
        }
    }
}
