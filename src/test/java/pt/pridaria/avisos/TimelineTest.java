/*
 * Robolectric tests of the district timeline screen and its details list for area LSB. setUp
 * floors the current time to the hour and syncs four LSB warnings: yellow rain from +2 to +5 h,
 * orange rain from +30 to +31 h, green wind from 0 to +1 h, and yellow fog from +70 to +80 h. Each
 * timeline row is a LinearLayout with one child per span, weighted by that span's hours. The tests
 * tap a warned cell to open the popup and its pager, and open the details list from the menu.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.pridaria.avisos.adapter.WarningsViewPagerAdapter;
import pt.pridaria.avisos.dto.IPMAWarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.HOUR;
import static pt.pridaria.avisos.AndroidHost.feed;
import static pt.pridaria.avisos.AndroidHost.warning;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private long updated;

    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        // Flooring to the hour, for example 10:37 becomes 10:00, keeps every warning offset a
        // whole number of hours, so row weights come out as whole numbers.
        updated = new Date().getTime() / HOUR * HOUR;
        AndroidHost.sync(feed(updated, warning("LSB", "Precipitação", "yellow", updated + 2 * HOUR, updated + 5 * HOUR),
                warning("LSB", "Precipitação", "orange", updated + 30 * HOUR, updated + 31 * HOUR),
                warning("LSB", "Vento", "green", updated, updated + HOUR),
                warning("LSB", "Nevoeiro", "yellow", updated + 70 * HOUR, updated + 80 * HOUR)));
    }

    /**
     * Both activities read the same EXTRA_AREA_ID key, so one helper serves both.
     */
    private static Intent forArea(Class<?> cls, String area) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra(WarnigsForDistrictTimelineActivity.EXTRA_AREA_ID, area);
    }

    @Test
    public void colouredCellOpensThePopupWithThatHoursWarnings() {
        WarnigsForDistrictTimelineActivity activity = Robolectric.buildActivity(WarnigsForDistrictTimelineActivity.class,
                forArea(WarnigsForDistrictTimelineActivity.class, "LSB")).setup().get();
        LinearLayout rain = activity.findViewById(R.id.ll_chuva);
        // Child 0 is the 2-hour gap before the yellow rain begins at +2 h. Child 1 is the rain
        // itself, from +2 to +5 h, giving weights 2 and 3.
        View warned = rain.getChildAt(1);
        assertEquals(2f, ((LinearLayout.LayoutParams) rain.getChildAt(0).getLayoutParams()).weight, 0);
        assertEquals(3f, ((LinearLayout.LayoutParams) warned.getLayoutParams()).weight, 0);
        // Yellow is level 2, so the cell must be painted with the level-2 colour.
        assertEquals(IPMAWarning.getLevelColor(activity, 2, false), ((ColorDrawable) warned.getBackground()).getColor());

        // The fog warning ends 8 hours past the three-day window, and its row is trimmed to it.
        assertEquals(72, AndroidHost.hours(activity.findViewById(R.id.ll_nevoeiro)), 0);

        // Only the yellow rain covers the hours of this cell, so the pager below holds 1 page.
        warned.performClick();
        View popup = activity.findViewById(R.id.cv_selected_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        ViewPager pager = activity.findViewById(R.id.vp_warnigins);
        assertTrue(pager.getAdapter() instanceof WarningsViewPagerAdapter);
        assertEquals(1, pager.getAdapter().getCount());

        // The close button hides the popup with GONE, not INVISIBLE.
        activity.findViewById(R.id.ib_close_seleted).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void detailsMenuListsSignificantWarningsByDayOrSaysThereAreNone() {
        WarnigsForDistrictTimelineActivity timeline = Robolectric.buildActivity(WarnigsForDistrictTimelineActivity.class,
                forArea(WarnigsForDistrictTimelineActivity.class, "LSB")).setup().get();
        shadowOf(timeline).clickMenuItem(R.id.menu_details);
        Intent details = shadowOf(timeline).getNextStartedActivity();
        assertEquals(WarnigsForDistrictListActivity.class.getName(), details.getComponent().getClassName());

        WarnigsForDistrictListActivity list = Robolectric.buildActivity(WarnigsForDistrictListActivity.class, details).setup().get();
        ExpandableListView elv = list.findViewById(R.id.elv_warnings);
        // The counts follow from setUp's four warnings, the green one among them; changing those
        // warnings changes these numbers.
        assertEquals(3, elv.getExpandableListAdapter().getGroupCount());
        assertEquals(1, elv.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(elv.isGroupExpanded(0) && elv.isGroupExpanded(1));
        assertEquals(View.GONE, list.findViewById(R.id.tv_norwarns).getVisibility());

        WarnigsForDistrictListActivity empty = Robolectric.buildActivity(WarnigsForDistrictListActivity.class,
                forArea(WarnigsForDistrictListActivity.class, "FAR")).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_norwarns).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.elv_warnings).getVisibility());
    }
}
