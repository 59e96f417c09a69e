/*
 * Checks the main activity's shell: the pager and its tab bar, the methods that jump to fixed
 * pages, how a message banner is taken down when the activity is recreated, and the licence check
 * that comes before connecting. Each test works on the activity the host built and reads the
 * pager's current item after each move.
 */
package com.garvilia.jb4_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DWMainActivityTest extends AppHost {

    @Test
    public void startsOnTheDisplayPageWithItsTabs() {
        assertEquals(0, activity.pager.getCurrentItem());
        // The display page holds six gauges from the start.
        assertEquals(6, activity.pagerAdapter.displayFragment.gauges.size());
        assertNotNull(activity.pagerAdapter.displayFragment.connectButton);

        LinearLayout tabs = activity.findViewById(R.id.tab_bar);
        String[] titles = {"Display", "Logs", "Codes", "Settings"};
        for (int i = 0; i < titles.length; i++) {
            Button tab = (Button) tabs.getChildAt(i);
            assertEquals(titles[i], tab.getText().toString());
        }
        // The tab buttons map one to one onto pager items 0 to 3.
        tabs.getChildAt(2).performClick();
        assertEquals(2, activity.pager.getCurrentItem());
        // Every page stays created, so pages reach each other's views.
        assertNotNull(activity.findViewById(R.id.user_future_use_d));
        assertNotNull(activity.findViewById(R.id.meth_min_psi));
    }

    @Test
    public void pageMovesShowTheirPages() {
        // Each show method jumps straight to its own fixed item.
        activity.showPage18();
        assertEquals(18, activity.pager.getCurrentItem());
        activity.showPage19();
        assertEquals(19, activity.pager.getCurrentItem());
        activity.showPage20();
        assertEquals(20, activity.pager.getCurrentItem());
        activity.showPage21();
        assertEquals(21, activity.pager.getCurrentItem());
        activity.showMapPage();
        assertEquals(22, activity.pager.getCurrentItem());
        activity.showGraphPicker();
        assertEquals(25, activity.pager.getCurrentItem());

        // showSettingsPage clears this flag once it has used it.
        activity.returnToSettings = true;
        activity.showSettingsPage();
        assertEquals(3, activity.pager.getCurrentItem());
        assertFalse(activity.returnToSettings);

        // The detail page is the gauge selector, item 7, told which gauge (3) it is choosing for.
        activity.showDetailPage(3, "AFR");
        assertEquals(7, activity.pager.getCurrentItem());
        assertEquals(3, activity.pagerAdapter.gaugeSelectorFragment.gaugeIndex);

        activity.showDisplayPage();
        assertEquals(0, activity.pager.getCurrentItem());
    }

    @Test
    public void aBannerStillUpGoesWithItsActivity() {
        // The banner is attached to this activity's views, so its parent is set.
        activity.showMessage("Saved map selection");
        idle();
        View banner = MessageBanner.getInstance().banner;
        assertNotNull(banner.getParent());
        // Recreating builds a new activity; the old one's banner must leave its parent.
        controller.recreate();
        activity = controller.get();
        // Its hide, due 3 s after it came up, does not run on the dropped banner.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(banner.getParent());
    }

    @Test
    public void connectIsRefusedByTheLicenceCheck() {
        View progress = activity.findViewById(R.id.progress_panel);
        // The licence check refuses here, so the click stops at the check and shows the dialog
        // tagged "unlicensed".
        activity.pagerAdapter.displayFragment.connectButton.performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unlicensed");
        assertNotNull(shown);
        Dialog dialog = shown.getDialog();
        assertTrue(dialog.isShowing());
        // Nothing past the check ran: no scan was started.
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(activity.pagerAdapter.displayFragment.connectButton.isSelected());

        // Re-Check asks again and is refused again.
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Re-Check puts up a new fragment that is refused again, and the activity is not closed.
        ShadowLooper.idleMainLooper();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unlicensed");
        assertTrue(again != shown && again.getDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}
