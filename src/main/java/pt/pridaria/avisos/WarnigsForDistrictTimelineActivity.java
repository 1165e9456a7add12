/*
 * Draws a three-day vertical timeline of weather warnings for the area whose id comes in the
 * launching intent. onCreate cuts the later sync time down to its hour and passes it to
 * build_timeline_ui, which fills the day, hour and day-separator columns. It also passes it to
 * build_warning_timeline, which fills one row per warning type from the local database. Every
 * column sizes its children with layout weights equal to hour counts, so each block's height
 * follows its hours within the shared 72-hour span. Tapping a block above level 1 opens a popup
 * pager of the matching warnings, and the close button hides it.
 */
package pt.pridaria.avisos;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.gisgeo.core.ggutils.GGLayoutUtils;
import pt.pridaria.avisos.adapter.NoWarningsViewPagerAdapter;
import pt.pridaria.avisos.adapter.WarningsViewPagerAdapter;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

public class WarnigsForDistrictTimelineActivity extends AppCompatActivity {

    /**
     * Intent extra key for the area id; the details menu item forwards it unchanged to the list
     * screen.
     */
    public static final String EXTRA_AREA_ID = "extra_area";

    private String areaID;
    /**
     * Three parallel columns filled by build_timeline_ui: date labels, hour-block labels and
     * alternating day shading; each is cleared before being rebuilt.
     */
    private LinearLayout ll_timelinedays, ll_timelinehours, ll_timeline_daysseperator;
    private LayoutInflater inflater;

    private CardView cv_selected_popup;
    private ViewPager vp_selected_warnigins;

    /**
     * Opened in onCreate, then closed and nulled in onPause; openWarnPopup reopens it when it is
     * null.
     */
    private LocalDB localDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnings_district_timeline);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Top padding equal to the status bar height keeps the toolbar content out from under the
        // status bar.
        myToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);

        areaID = getIntent().getStringExtra(EXTRA_AREA_ID);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(IPMAWarning.getAreaName(areaID));
        }

        ll_timelinedays = findViewById(R.id.ll_timeline_days);
        ll_timelinehours = findViewById(R.id.ll_timeline_hours);
        ll_timeline_daysseperator = findViewById(R.id.ll_timeline_days_seperator);

        cv_selected_popup = findViewById(R.id.cv_selected_popup);
        vp_selected_warnigins = findViewById(R.id.vp_warnigins);

        findViewById(R.id.ib_close_seleted).setOnClickListener(view -> closeWarnPopup());

        if(localDB == null)
            localDB = new LocalDB(this,1);

        // warn_type and ll_warn_line_type are matched by index, so both arrays must keep the same
        // length and order; the loop below takes its bound from the layout array.
        int warn_type[] = {IPMAWarning.TYPE_THUNDERSTORM, IPMAWarning.TYPE_SEATURMOIL, IPMAWarning.TYPE_RAIN,
                IPMAWarning.TYPE_WIND, IPMAWarning.TYPE_SNOW, IPMAWarning.TYPE_COLD, IPMAWarning.TYPE_HOT,
                IPMAWarning.TYPE_FOG};
        LinearLayout ll_warn_line_type[] = {
                findViewById(R.id.ll_trovoada),
                findViewById(R.id.ll_mares),
                findViewById(R.id.ll_chuva),
                findViewById(R.id.ll_vento),
                findViewById(R.id.ll_neve),
                findViewById(R.id.ll_frio),
                findViewById(R.id.ll_quente),
                findViewById(R.id.ll_nevoeiro)
        };

        // The timeline starts at the second sync date cut down to its hour, so 14:37 becomes 14:00
        // and the block edges fall on whole hours.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(AppMyUtils.getSyncDates(this)[1]);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);

        inflater = LayoutInflater.from(this);

        // The start time is read before build_timeline_ui runs, because that method moves cal
        // forward by three days and then one more.
        long timeInideMilliSeconds = cal.getTimeInMillis();
        build_timeline_ui(cal);
        for(int i=0; i<ll_warn_line_type.length; i++)
            build_warning_timeline(timeInideMilliSeconds, warn_type[i], ll_warn_line_type[i]);


    }

    @Override
    protected void onPause() {
        super.onPause();
        if(localDB != null) {
            localDB.close();
            localDB = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_warningslist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }

        if(item.getItemId() == R.id.menu_details){
            // Opens the list view for the same area, passing the same extra key.
            startActivity(new Intent(this,WarnigsForDistrictListActivity.class).putExtra(EXTRA_AREA_ID, areaID));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Walks cal forward one hour at a time for three days, closing an hour block at 0, 8 and 16
     * and a day block at 0. For example, from 14:00 it adds a 2-hour block starting at 14 when it
     * reaches 16. At midnight it adds an 8-hour block labelled 16 and a first day of 10 hours with
     * no date, since only a day of exactly 24 counted hours gets a label.
     */
    private void build_timeline_ui(Calendar cal){

        // end_cur_cal is a copy, so the loop compares against a fixed end while cal moves.
        Calendar end_cur_cal = Calendar.getInstance();
        end_cur_cal.setTime(cal.getTime());
        end_cur_cal.add(Calendar.DAY_OF_MONTH, 3);

        ll_timelinedays.removeAllViews();
        ll_timelinehours.removeAllViews();
        ll_timeline_daysseperator.removeAllViews();

        int hours_sum_cur_day = 0;
        int hours_sum_cur_block = 0;

        // Flips at each midnight, so every other day gets the shaded separator.
        boolean pair_impair = false;

        while (cal.before(end_cur_cal)){

            int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
            if(cur_hour == 0 || cur_hour == 8 || cur_hour == 16){ //setHour

                if(cur_hour == 0) {
                    // The current hour minus the block length gives the block's start hour; at
                    // midnight this is negative, e.g. 0 - 8 = -8, which addHourToTimeline turns
                    // into 16.
                    addHourToTimeline(cal.get(Calendar.HOUR_OF_DAY) - hours_sum_cur_block, hours_sum_cur_block);
                    //adiciona dia
                    addDayToTimeline(cal.getTimeInMillis(), hours_sum_cur_day, pair_impair, hours_sum_cur_day == 24);
                }
                else {
                    addHourToTimeline(cal.get(Calendar.HOUR_OF_DAY) - hours_sum_cur_block, hours_sum_cur_block);
                }

                // Reset after the block is drawn and before the increments below, so the boundary
                // hour is counted into the new block.
                hours_sum_cur_block = 0;

                if(cur_hour == 0) {
                    hours_sum_cur_day = 0;
                    pair_impair = !pair_impair;
                }
            }

            // Both counters include the current hour, so a block that starts at 16 holds hours 16
            // through 23 when midnight is reached.
            hours_sum_cur_block++;
            hours_sum_cur_day++;
            cal.add(Calendar.HOUR_OF_DAY,1);
        }

        // Closes the last partial block; from a 14:00 start the loop stops at 14:00 three days
        // later, which gives a 6-hour block labelled 8.
        if(hours_sum_cur_block > 0)
            addHourToTimeline(cal.get(Calendar.HOUR_OF_DAY) - hours_sum_cur_block, hours_sum_cur_block);

        // addDayToTimeline subtracts one day, so moving cal forward first makes the final partial
        // day show the date on which the loop stopped.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // The last day is always labelled, whatever its hour count (14 in the 14:00 example).
        addDayToTimeline(cal.getTimeInMillis(), hours_sum_cur_day, pair_impair, true);
    }

    /**
     * Only blocks that start at 0, 8 or 16 get text; a first partial block, such as one starting
     * at 14, is drawn blank and sized by its weight alone.
     */
    private void addHourToTimeline(int hour, float horas_cur_schedule){
        TextView tv = (TextView) inflater.inflate(R.layout.include_timeline_hour_vertical, null);
        if(hour < 0)
            hour += 24;
        if(hour == 0 || hour == 8 || hour == 16) {
            tv.setText(getString(R.string.timeline_hour_format_str, hour));
        }
        // Zero height with a weight equal to the hour count makes the height proportional to the
        // hours; a start exactly on a boundary adds a zero-weight view.
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, horas_cur_schedule));
        tv.setBackgroundResource(R.drawable.shape_timeline_hour_back_vertical);
        ll_timelinehours.addView(tv);
    }

    private void addDayToTimeline(long timeStampFinal, float hours__cur_day, boolean pair_impair_day, boolean fill_full_day){
        // Callers pass the midnight that ends the day, so going back 24 hours gives a time inside
        // the day being closed, which is used for its date label.
        timeStampFinal -= (1000 * 60 * 60 * 24);

        TextView tv_data = (TextView) inflater.inflate(R.layout.include_timeline_day_vertical, null);
        if(fill_full_day)
            tv_data.setText(GGDateTimeUtils.getFormatedDateTime("d MMM", new Date(timeStampFinal)));
        tv_data.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, hours__cur_day));
        ll_timelinedays.addView(tv_data);

        // A second view with the same weight fills the separator column, so the shading lines up
        // with the date column.
        TextView tv_data_seperator = (TextView) inflater.inflate(R.layout.include_timeline_day_vertical, null);
        tv_data_seperator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, hours__cur_day));
        if(pair_impair_day)
            tv_data_seperator.setBackgroundResource(R.color.timeline_seperator_color);
        ll_timeline_daysseperator.addView(tv_data_seperator);
    }

    /**
     * Each row gives the start and end in milliseconds in columns 6 and 7 and the level in column
     * 8. Gaps become level 1 blocks, and each hour count is cut down by integer division, so a gap
     * of 4.5 hours gets weight 4.
     */
    private void build_warning_timeline(long time_itterator, int warn_type, LinearLayout ll_warn_line_type){

        // Three days in milliseconds is 259,200,000, which is within int range, so the int product
        // does not overflow before it is widened to long.
        long time_end = time_itterator + 1000 * 60 * 60 * 24 * 3;
        Cursor curSync = localDB.getSignificantWarnings(areaID, warn_type);
        while (curSync.moveToNext()) {

            // Trimmed to time_end, so the row's weights never exceed the window.
            long timeIni = Math.min(curSync.getLong(6), time_end);
            long timeEnd = Math.min(curSync.getLong(7), time_end);

            // A warning that started before the window is counted only from the current position.
            if(time_itterator < timeIni){
                // The gap is drawn as level 1 with a start of 0, so it gets no click handler.
                addTimelineWarningItem((timeIni - time_itterator) / (1000 * 60 * 60), 1, warn_type, 0, ll_warn_line_type);
                time_itterator = timeIni;
            }
            // The block is tagged with the trimmed start time, which the popup later uses to look
            // up warnings.
            addTimelineWarningItem((timeEnd - time_itterator) / (1000 * 60 * 60), curSync.getInt(8), warn_type, timeIni, ll_warn_line_type);
            time_itterator = timeEnd;

        }
        curSync.close();

        // Fills the rest of the window, so each row spans the same hours as the time columns.
        if(time_itterator < time_end){
            addTimelineWarningItem((time_end - time_itterator) / (1000 * 60 * 60), 1, warn_type, 0, ll_warn_line_type);
        }

    }

    /**
     * Only levels above 1 get a click listener; the weight is the hour count cast to int.
     */
    private void addTimelineWarningItem(long warn_hours, int warnLevel, int warnType, long warnTimeIni, LinearLayout ll_warn_line_type){
        Button bt = (Button)inflater.inflate(R.layout.include_timeline_warnings, null);
        bt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (int) warn_hours));
        if(warnLevel > 1)
            bt.setOnClickListener(view -> openWarnPopup(warnType, warnTimeIni));
        bt.setBackgroundColor(IPMAWarning.getLevelColor(this, warnLevel, false));
        ll_warn_line_type.addView(bt);
    }

    private void openWarnPopup(int warnType, long warnDateTimeMillisseconds){
        // the database is closed in onPause, reopen it when coming back
        if(localDB == null)
            localDB = new LocalDB(this,1);
        // Looks up warnings of this type for the block's start time; an empty result shows the
        // no-warnings pager instead.
        ArrayList<IPMAWarning> warnList = localDB.getSignificantWarnings(areaID, warnDateTimeMillisseconds, warnType);
        if(warnList.size() > 0)
            vp_selected_warnigins.setAdapter(new WarningsViewPagerAdapter(this, warnList));
        else
            vp_selected_warnigins.setAdapter(new NoWarningsViewPagerAdapter(this));

        // The popup stays visible until the close button calls closeWarnPopup.
        cv_selected_popup.setVisibility(View.VISIBLE);
    }

    private void closeWarnPopup(){
        cv_selected_popup.setVisibility(View.GONE);
    }
}
