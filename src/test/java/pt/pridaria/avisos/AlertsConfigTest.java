/*
 * Robolectric tests for the notification rule screens: the rule list and the per-area editor. Each
 * test starts from a synced feed with no warnings. It drives the editor through map taps, level
 * buttons and type rows. It then reads the saved rules straight from the t_notifconfig table
 * through rules() and checks what the list shows. shows() looks for a message that has no known
 * view id anywhere in a window.
 */
package pt.pridaria.avisos;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.pridaria.avisos.sqlite.LocalDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.pridaria.avisos.AndroidHost.feed;

@RunWith(RobolectricTestRunner.class)
public class AlertsConfigTest {

    /**
     * A fresh WorkManager start-up is built for each test. The sync then builds the area table
     * when it is missing, which the editor needs to turn a map tap into an area.
     */
    @Before
    public void setUp() throws Exception {
        AndroidHost.startProviders();
        AndroidHost.sync(feed(new Date().getTime()));
    }

    /**
     * Each stored rule becomes an "area:type:level" token, and the tokens are joined by spaces in
     * type order so one string compares the whole table. An empty table gives "" after the trim.
     */
    private static String rules() {
        LocalDB db = new LocalDB(RuntimeEnvironment.getApplication(), 1);
        Cursor c = db.getDB().rawQuery("SELECT area, wtype, wlevel FROM t_notifconfig ORDER BY wtype", null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            rows.append(c.getString(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(2)).append(' ');
        c.close();
        db.close();
        return rows.toString().trim();
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. It returns true at the
     * first match and false when the tree has none.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    @Test
    public void editorSavesTheLevelsPerTypeForTheAreaTappedOnTheMap() {
        AlertsConfigActivity list = Robolectric.buildActivity(AlertsConfigActivity.class).setup().get();
        // The list starts with no rules, so its empty-state label is visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_notiempty).getVisibility());
        // The add item starts the editor for a result. That intent is reused to build the editor
        // and later to hand its result back.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;

        AlertsConfigForDistrictActivity editor = Robolectric.buildActivity(AlertsConfigForDistrictActivity.class, add).setup().get();
        // A tap at 39.0, -9.3 selects Lisboa, and the editor takes the area's name as its title.
        AndroidHost.tapMap(editor, 39.0, -9.3);
        assertEquals("Lisboa", editor.getTitle().toString());
        LinearLayout types = editor.findViewById(R.id.ll_types);
        // The type selected on opening gets level 3. Type row 2 gets level 2 and then level 4, and
        // the later tap is the one kept. Type row 3 gets level 2 twice.
        editor.findViewById(R.id.bt_level3).performClick();
        types.getChildAt(2).performClick();
        editor.findViewById(R.id.bt_level2).performClick();
        editor.findViewById(R.id.bt_level4).performClick();
        types.getChildAt(3).performClick();
        editor.findViewById(R.id.bt_level2).performClick();
        editor.findViewById(R.id.bt_level2).performClick();
        editor.findViewById(R.id.bt_save).performClick();

        assertTrue(editor.isFinishing());
        // Only two rules are saved: type 1 at level 3 and type 3 at level 4. Row 3, whose level
        // was tapped twice, stores nothing.
        assertEquals("LSB:1:3 LSB:3:4", rules());
        // The two activities were built separately, so the editor's RESULT_OK is delivered to the
        // list by hand. The list is then expected to show the new rule.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        ListView rows = list.findViewById(R.id.lv_alerts);
        assertEquals(View.VISIBLE, rows.getVisibility());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Lisboa", ((TextView) row.findViewById(R.id.tv_area)).getText().toString());
        // The row names the area's two rule types in the same type order as the table.
        assertEquals("Trovoada, Precipitação", ((TextView) row.findViewById(R.id.tv_types)).getText().toString());
    }

    @Test
    public void editorWithoutAnAreaSavesNothing() {
        // The editor is built with no area extra, so only a map tap could choose one.
        AlertsConfigForDistrictActivity editor = Robolectric.buildActivity(AlertsConfigForDistrictActivity.class).setup().get();
        // This tap lands at sea, outside every area, so no area is selected.
        AndroidHost.tapMap(editor, 35.0, -20.0);
        editor.findViewById(R.id.bt_level2).performClick();
        editor.findViewById(R.id.bt_save).performClick();
        // Idling runs whatever the save click posted before the window is searched for the prompt.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // With no area, save keeps the editor open and writes nothing.
        assertFalse(editor.isFinishing());
        assertEquals("", rules());
        assertTrue(shows(editor.getWindow().getDecorView(), editor.getString(R.string.notifications_config_select_area)));
    }

    @Test
    public void rowsOpenTheEditorAndDeleteAfterConfirming() {
        // The area extra opens the editor directly on FAR. Level 4 and save then store a single
        // rule.
        AlertsConfigForDistrictActivity editor = Robolectric.buildActivity(AlertsConfigForDistrictActivity.class,
                new Intent().putExtra(AlertsConfigForDistrictActivity.EXTRA_AREA_ID, "FAR")).setup().get();
        editor.findViewById(R.id.bt_level4).performClick();
        editor.findViewById(R.id.bt_save).performClick();

        // A list built after the save reads the rule from the database, so its first row is FAR.
        AlertsConfigActivity list = Robolectric.buildActivity(AlertsConfigActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lv_alerts);
        View row = rows.getAdapter().getView(0, null, rows);
        // Tapping the row's content reopens the editor for the row's area.
        row.findViewById(R.id.rl_content).performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("FAR", edit.getStringExtra(AlertsConfigForDistrictActivity.EXTRA_AREA_ID));

        // Delete asks for confirmation first. The looper is idled so the dialog exists before its
        // positive button is pressed.
        row.findViewById(R.id.ib_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("", rules());
        // With its only rule gone, the list goes back to its empty label and hides the ListView.
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_notiempty).getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
    }
}
