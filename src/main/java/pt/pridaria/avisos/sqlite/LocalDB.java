/*
 * Stores weather warnings, area bounding boxes, per-area notification preferences and a record of
 * notifications already raised, all in one SQLite database. The four tables are created from the
 * column constants, and every schema upgrade also rebuilds auxiliary data. Read methods either
 * build maps and lists and close their cursors, or hand back an open Cursor that the caller must
 * close. Notification handling runs in three steps: updateNotificationForArea saves the
 * preferences, getWarningsToNotify matches them against warnings that are active now, and
 * notificationWasFired records each hit so it can be told apart from a repeat.
 */
package pt.pridaria.avisos.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pt.gisgeo.core.ggutils.GGDateTimeUtils;
import pt.gisgeo.core.ggutils.GGLogger;
import pt.gisgeo.core.ggutils.sqlite.GGSQLiteDB;
import pt.gisgeo.core.ggutils.sqlite.SQLiteColumn;
import pt.gisgeo.core.ggutils.sqlite.SQLiteTable;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.dto.NotificationConfigItem;
import pt.pridaria.avisos.utils.MyApplication;

/**
 * Queries go through getDB() from the base class, and selections mix bound "?" arguments with
 * values concatenated straight into the SQL.
 */
public class LocalDB extends GGSQLiteDB {
    public static final String TABLE_WARNINGS = "t_warns";
    public static final String TABLE_DISTRICTSINFO = "t_distinfo";
    public static final String TABLE_NOTIFICATIONS = "t_notifconfig";
    public static final String TABLE_NOTIFICATIONS_DESP = "t_notifdesp";

    public static final SQLiteColumn COLUMN_WARN_IDAREA = new SQLiteColumn("area", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_WARN_TEXT = new SQLiteColumn("text", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_WARN_TYPE = new SQLiteColumn("type", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_WARN_LEVEL = new SQLiteColumn("level", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_WARN_TIME_START = new SQLiteColumn("time_s", "INTEGER");
    public static final SQLiteColumn COLUMN_WARN_TIME_END = new SQLiteColumn("time_e", "INTEGER");
    public static final SQLiteColumn COLUMN_WARN_TIME_START_HOUR = new SQLiteColumn("time_s_h", "INTEGER");
    public static final SQLiteColumn COLUMN_WARN_TIME_END_HOUR = new SQLiteColumn("time_e_h", "INTEGER");
    /**
     * This numeric level drives every "significant" filter below, which keeps only rows where it
     * is greater than 1, and every maximum computed per area.
     */
    public static final SQLiteColumn COLUMN_WARN_INT_LEVEL = new SQLiteColumn("level_myid", "INTEGER NOT NULL DEFAULT 0");
    public static final SQLiteColumn COLUMN_WARN_INT_TYPE = new SQLiteColumn("type_myid", "INTEGER NOT NULL DEFAULT 0");
    public static final SQLiteColumn COLUMN_WARN_ZONE = new SQLiteColumn("zone", "TEXT NOT NULL");


    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_AREAGROUP = new SQLiteColumn("myarea", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_AREAID = new SQLiteColumn("areaid", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_MINLAT = new SQLiteColumn("latmin", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_MAXLAT = new SQLiteColumn("latmax", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_MINLON = new SQLiteColumn("lonmin", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_MAXLON = new SQLiteColumn("lonmax", "REAL NOT NULL");
    public static final SQLiteColumn COLUMN_DISTRICTS_BOUNDS_ZONE = new SQLiteColumn("zone", "TEXT NOT NULL");

    public static final SQLiteColumn COLUMN_NOTIFICATION_AREAID = new SQLiteColumn("area", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_NOTIFICATION_WARNTYPE = new SQLiteColumn("wtype", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_NOTIFICATION_WARNLEVEL = new SQLiteColumn("wlevel", "INTEGER NOT NULL");


    public static final SQLiteColumn COLUMN_NOTIFICATION_DESP_AREAID = new SQLiteColumn("area", "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_NOTIFICATION_DESP_WARNTYPE = new SQLiteColumn("wtype", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_NOTIFICATION_DESP_WARNLEVEL = new SQLiteColumn("wlevel", "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_NOTIFICATION_DESP_WARN_ENDDATE = new SQLiteColumn("wend", "INTEGER NOT NULL");



    /**
     * The database file name and schema version 3 are fixed here, and the flag goes to the base
     * class unchanged.
     */
    public LocalDB(Context context, int flag) {
        super(context, "ggipma.db", 3, flag);
    }

    @Override
    protected String[] getCreateTableScripts() {
        // Each entry is a full CREATE script built from the column constants, so a column added to
        // a constant must also be listed here for the table to get it.
        return new String[]{
                new SQLiteTable(TABLE_WARNINGS, new SQLiteColumn[]{
                        COLUMN_WARN_IDAREA, COLUMN_WARN_TEXT, COLUMN_WARN_TYPE, COLUMN_WARN_LEVEL,
                        COLUMN_WARN_TIME_START, COLUMN_WARN_TIME_END, COLUMN_WARN_TIME_START_HOUR, COLUMN_WARN_TIME_END_HOUR,
                        COLUMN_WARN_INT_LEVEL, COLUMN_WARN_INT_TYPE, COLUMN_WARN_ZONE
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_DISTRICTSINFO, new SQLiteColumn[]{COLUMN_DISTRICTS_BOUNDS_AREAGROUP, COLUMN_DISTRICTS_BOUNDS_AREAID, COLUMN_DISTRICTS_BOUNDS_MINLAT,
                        COLUMN_DISTRICTS_BOUNDS_MAXLAT, COLUMN_DISTRICTS_BOUNDS_MINLON, COLUMN_DISTRICTS_BOUNDS_MAXLON, COLUMN_DISTRICTS_BOUNDS_ZONE
                }).getSQLiteScript(),
                new SQLiteTable(TABLE_NOTIFICATIONS, new SQLiteColumn[]{COLUMN_NOTIFICATION_AREAID, COLUMN_NOTIFICATION_WARNTYPE, COLUMN_NOTIFICATION_WARNLEVEL}).getSQLiteScript(),
                new SQLiteTable(TABLE_NOTIFICATIONS_DESP, new SQLiteColumn[]{COLUMN_NOTIFICATION_DESP_AREAID, COLUMN_NOTIFICATION_DESP_WARNTYPE, COLUMN_NOTIFICATION_DESP_WARNLEVEL, COLUMN_NOTIFICATION_DESP_WARN_ENDDATE}).getSQLiteScript()
        };
    }


    @Override
    protected void runUpgradeScripts(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade scripts run first, and the auxiliary data is then regenerated on the
        // same database handle during the version change.
        super.runUpgradeScripts(db, oldVersion, newVersion);
        MyApplication.generateAuxDataInDB(db);
    }

    /**
     * The rowid is exposed as _id because Android cursor adapters require that column, and
     * IPMAWarning(cursor) is always built from rows using this projection.
     */
    private static final String[] SELECT_WARNIGS = new String[]{COLUMN_WARN_IDAREA.getName(), COLUMN_WARN_TEXT.getName(),
            COLUMN_WARN_TYPE.getName(), COLUMN_WARN_LEVEL.getName(), COLUMN_WARN_TIME_START.getName(), COLUMN_WARN_TIME_END.getName(),
            COLUMN_WARN_TIME_START_HOUR.getName(), COLUMN_WARN_TIME_END_HOUR.getName(), COLUMN_WARN_INT_LEVEL.getName(), COLUMN_WARN_INT_TYPE.getName(),
            COLUMN_WARN_ZONE.getName(), "rowid as _id"
    };

    private static final String[] SELECT_WARNNOTIFICATIONS = new String[]{
            COLUMN_NOTIFICATION_AREAID.getName(), COLUMN_NOTIFICATION_WARNTYPE.getName(), COLUMN_NOTIFICATION_WARNLEVEL.getName()
    };


    /**
     * Groups the warnings by area and zone and keeps the highest numeric level for each group,
     * returning area, then zone, then level. For example, rows (A, coast, 2), (A, coast, 3) and
     * (A, inland, 1) give {A: {coast: 3, inland: 1}}.
     */
    private HashMap<String, HashMap<String, Integer>> buildMaxWarnsForAreas(String selection, String[] selectionArgs) {
        HashMap<String, HashMap<String, Integer>> resultWarns = new HashMap<>();
        SQLiteDatabase db = getDB();
        Cursor cursor = db.query(TABLE_WARNINGS, new String[]{COLUMN_WARN_IDAREA.getName(), COLUMN_WARN_ZONE.getName(), "MAX(" + COLUMN_WARN_INT_LEVEL.getName() + ")"},
                selection, selectionArgs,
                COLUMN_WARN_IDAREA.getName() + "," + COLUMN_WARN_ZONE.getName(), null, null);
        while (cursor.moveToNext()) {
            // A second zone for an area already seen is added to that area's existing inner map,
            // and the first zone for a new area creates the inner map.
            if (resultWarns.containsKey(cursor.getString(0))) {
                resultWarns.get(cursor.getString(0)).put(cursor.getString(1), cursor.getInt(2));
            } else {
                HashMap<String, Integer> warnsZones = new HashMap<>();
                warnsZones.put(cursor.getString(1), cursor.getInt(2));
                resultWarns.put(cursor.getString(0), warnsZones);
            }
        }
        cursor.close();
        return resultWarns;
    }


    public HashMap<String, HashMap<String, Integer>> getMaxWarningGroupByAreaForDay(long day) {
        // Selects warnings that overlap the 24-hour window starting at day, where 24*60*60*1000 is
        // 86,400,000 ms. A warning that ends exactly at day, or starts exactly at day +
        // 86,400,000, is left out. Both numbers go straight into the SQL, so no arguments are
        // bound.
        return buildMaxWarnsForAreas(COLUMN_WARN_TIME_END + "> " + day + " AND " + COLUMN_WARN_TIME_START + "< " + (day + 24 * 60 * 60 * 1000), new String[0]);
    }

    /**
     * Matches when the hour falls in the half-open range [start hour, end hour). For example, with
     * start 10 and end 12, hour 11 matches and hour 12 does not.
     */
    private static final String SELECTION_HOUR = " ? >=" + COLUMN_WARN_TIME_START_HOUR + " AND ? <" + COLUMN_WARN_TIME_END_HOUR;

    public HashMap<String, HashMap<String, Integer>> getMaxWarningGroupByAreaForHour(long hour) {
        return buildMaxWarnsForAreas(SELECTION_HOUR, new String[]{hour + "", hour + ""});
    }

    /**
     * Returns parallel lists: one formatted date header per day, and the significant warnings that
     * start on that day. A group is closed each time the start day changes between consecutive
     * rows.
     */
    public Pair<ArrayList<String>, ArrayList<ArrayList<IPMAWarning>>> getSignificantWarningsGroupedByDay(String area) {
        ArrayList<String> headers = new ArrayList<>();
        ArrayList<ArrayList<IPMAWarning>> childs = new ArrayList<>();

        // Sorting by start time ascending is what lets consecutive rows be grouped by day in one
        // pass.
        Cursor cursor = getDB().query(TABLE_WARNINGS, SELECT_WARNIGS, COLUMN_WARN_IDAREA + "=? AND " + COLUMN_WARN_INT_LEVEL + ">1", new String[]{area}, null, null, COLUMN_WARN_TIME_START.getName() + " ASC");

        ArrayList<IPMAWarning> warns = new ArrayList<>();
        IPMAWarning tmpWarn;

        Calendar tmpDateWar = Calendar.getInstance();
        // Stays null until the first row is read, and that null is how the method tells an empty
        // result apart after the loop.
        Calendar tmpDate = null;
        while (cursor.moveToNext()) {
            tmpWarn = new IPMAWarning(cursor);
            tmpDateWar.setTimeInMillis(tmpWarn.getStartDate().getTime());
            if (tmpDate == null) {
                tmpDate = Calendar.getInstance();
                tmpDate.setTimeInMillis(tmpDateWar.getTimeInMillis());
            }

            // Only the day of the month is compared. The current group is closed under the date of
            // its own day before tmpDate moves on to the new row's day.
            if (tmpDateWar.get(Calendar.DAY_OF_MONTH) != tmpDate.get(Calendar.DAY_OF_MONTH)) {
                headers.add(GGDateTimeUtils.getFormatedDateTime("EEE, d MMMM yyyy", tmpDate.getTime()));
                childs.add(warns);
                warns = new ArrayList<>();
                tmpDate.setTimeInMillis(tmpDateWar.getTimeInMillis());
            }
            warns.add(tmpWarn);
        }
        cursor.close();
        // The loop only closes a group when the day changes, so the last group is added here. With
        // no rows, both lists come back empty.
        if (tmpDate != null) {
            headers.add(GGDateTimeUtils.getFormatedDateTime("EEE, d MMMM yyyy", tmpDate.getTime()));
            childs.add(warns);
        }
        return new Pair<>(headers, childs);
    }



    /**
     * Returns an open cursor of warnings above level 1 for one area and one numeric type, oldest
     * start first. The caller must close it.
     */
    public Cursor getSignificantWarnings(String area, int type) {
        return getDB().query(TABLE_WARNINGS, SELECT_WARNIGS, COLUMN_WARN_IDAREA + "=? AND " + COLUMN_WARN_INT_TYPE + "=? AND " + COLUMN_WARN_INT_LEVEL + ">1", new String[]{area, type + ""}, null, null, COLUMN_WARN_TIME_START.getName() + " ASC");
    }

    /**
     * Returns a single aggregate row: the combined bounds of every area box that contains the
     * point and has a warning above level 1, plus the earliest warning start hour. The condition
     * on w in WHERE removes the rows the left join fills with nulls, so it acts as an inner join.
     * The caller must close the cursor.
     */
    public Cursor getSignificantWarningsForLoc(double lat, double lon) {
        SQLiteDatabase db = getDB();
        return db.rawQuery("select MAX(b." + COLUMN_DISTRICTS_BOUNDS_MAXLAT + "), MAX(b." + COLUMN_DISTRICTS_BOUNDS_MAXLON + "), MIN(b." + COLUMN_DISTRICTS_BOUNDS_MINLAT + "), MIN(b." + COLUMN_DISTRICTS_BOUNDS_MINLON + "), MIN(w." + COLUMN_WARN_TIME_START_HOUR + ") " +
                "from " + TABLE_DISTRICTSINFO + " as b " +
                "left join " + TABLE_WARNINGS + " as w on b." + COLUMN_DISTRICTS_BOUNDS_AREAID + "=w." + COLUMN_WARN_IDAREA + " " +
                "where w." + COLUMN_WARN_INT_LEVEL + ">? " +
                "AND b." + COLUMN_DISTRICTS_BOUNDS_MAXLAT + ">=? AND b." + COLUMN_DISTRICTS_BOUNDS_MAXLON + ">=? AND b." + COLUMN_DISTRICTS_BOUNDS_MINLAT + "<=? AND b." + COLUMN_DISTRICTS_BOUNDS_MINLON + "<=?", new String[]{"1", lat + "", lon + "", lat + "", lon + ""});
    }


    /**
     * Unlike the other significant-warning queries, this one has no level filter. It matches the
     * start hour exactly, and lists the most severe warnings first.
     */
    public ArrayList<IPMAWarning> getSignificantWarnings(String area, long hour, int type) {
        ArrayList<IPMAWarning> resultWars = new ArrayList<>();
        Cursor cursor = getDB().query(TABLE_WARNINGS, SELECT_WARNIGS, COLUMN_WARN_TIME_START_HOUR + " =? AND " + COLUMN_WARN_IDAREA + "=? AND " + COLUMN_WARN_INT_TYPE + "=?", new String[]{hour + "", area, type + ""}, null, null, COLUMN_WARN_INT_LEVEL.getName() + " DESC");
        while (cursor.moveToNext()) {
            resultWars.add(new IPMAWarning(cursor));
        }
        cursor.close();
        return resultWars;
    }

    /**
     * Returns the id of the first bounding box that contains the point, or null if none does. When
     * boxes overlap, the query does not choose which one comes first.
     */
    public String findAreaByLatLon(LatLng loc) {
        String idArea = null;
        Cursor cursor = getDB().query(TABLE_DISTRICTSINFO, new String[]{COLUMN_DISTRICTS_BOUNDS_AREAID.getName()},
                COLUMN_DISTRICTS_BOUNDS_MAXLAT + ">=? AND " + COLUMN_DISTRICTS_BOUNDS_MAXLON + ">=? AND " + COLUMN_DISTRICTS_BOUNDS_MINLAT + "<=? AND " + COLUMN_DISTRICTS_BOUNDS_MINLON + "<=?",
                new String[]{loc.latitude + "", loc.longitude + "", loc.latitude + "", loc.longitude + ""}, null, null, null);
        if (cursor.moveToFirst()) {
            idArea = cursor.getString(0);
        }
        cursor.close();
        return idArea;

    }

    /**
     * A null area drops the WHERE clause, so the bounds cover every row in the table. The
     * aggregate query has no GROUP BY, so the cursor holds exactly one row, and its two corners
     * are fed to the builder.
     */
    public LatLngBounds getBoundsForAreaGroup(String area) {
        String query = "SELECT MAX(" + COLUMN_DISTRICTS_BOUNDS_MAXLAT + "), MAX(" + COLUMN_DISTRICTS_BOUNDS_MAXLON + "), MIN(" + COLUMN_DISTRICTS_BOUNDS_MINLAT + "), " +
                "MIN(" + COLUMN_DISTRICTS_BOUNDS_MINLON + ") FROM " + TABLE_DISTRICTSINFO;
        String param[] = new String[0];
        if (area != null) {
            query += " WHERE " + COLUMN_DISTRICTS_BOUNDS_AREAGROUP + "=?";
            param = new String[]{area};
        }
        Cursor cursor = getDB().rawQuery(query, param);
        LatLngBounds.Builder bBounds = new LatLngBounds.Builder();
        while (cursor.moveToNext()) {
            bBounds.include(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
            bBounds.include(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
        }
        cursor.close();
        return bBounds.build();
    }

    /**
     * Same as getBoundsForAreaGroup, but it filters on a single area id instead of an area group.
     */
    public LatLngBounds getBoundsForArea(String area) {
        String query = "SELECT MAX(" + COLUMN_DISTRICTS_BOUNDS_MAXLAT + "), MAX(" + COLUMN_DISTRICTS_BOUNDS_MAXLON + "), MIN(" + COLUMN_DISTRICTS_BOUNDS_MINLAT + "), " +
                "MIN(" + COLUMN_DISTRICTS_BOUNDS_MINLON + ") FROM " + TABLE_DISTRICTSINFO;
        String param[] = new String[0];
        if (area != null) {
            query += " WHERE " + COLUMN_DISTRICTS_BOUNDS_AREAID + "=?";
            param = new String[]{area};
        }
        Cursor cursor = getDB().rawQuery(query, param);
        LatLngBounds.Builder bBounds = new LatLngBounds.Builder();
        while (cursor.moveToNext()) {
            bBounds.include(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
            bBounds.include(new LatLng(cursor.getDouble(2), cursor.getDouble(3)));
        }
        cursor.close();
        return bBounds.build();
    }


    /**
     * Keys take the form "type_<numeric type>" and map to the minimum level saved for that type.
     * This is the same format updateNotificationForArea reads back.
     */
    public HashMap<String, Integer> getNotificationForArea(String area) {
        Cursor cursor = getDB().query(TABLE_NOTIFICATIONS, SELECT_WARNNOTIFICATIONS, COLUMN_NOTIFICATION_AREAID + "=?", new String[]{area}, null, null, null);
        HashMap<String, Integer> configs = new HashMap<>();
        while (cursor.moveToNext()) {
            configs.put("type_" + cursor.getInt(1), cursor.getInt(2));
        }
        cursor.close();
        return configs;
    }

    /**
     * Replaces an area's whole configuration by deleting its rows and then inserting one row per
     * entry.
     */
    public void updateNotificationForArea(String area, HashMap<String, Integer> notificationConfig) {
        getDB().delete(TABLE_NOTIFICATIONS, COLUMN_NOTIFICATION_AREAID + "=?", new String[]{area});
        Iterator<Map.Entry<String, Integer>> ite = notificationConfig.entrySet().iterator();
        Map.Entry<String, Integer> entry;
        Integer tmp;
        while (ite.hasNext()) {
            entry = ite.next();
            tmp = entry.getValue();
            // A level of 0 means notifications are off for that type, so no row is written and the
            // type will not show up in later queries.
            if (tmp != 0) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_NOTIFICATION_AREAID.getName(), area);
                    // A key such as "type_3" is stored as type 3. A key that does not parse is
                    // logged and skipped, and the other entries are still written.
                    cv.put(COLUMN_NOTIFICATION_WARNTYPE.getName(), Integer.parseInt(entry.getKey().replace("type_", "")));
                    cv.put(COLUMN_NOTIFICATION_WARNLEVEL.getName(), tmp);
                    getDB().insert(TABLE_NOTIFICATIONS, null, cv);
                } catch (NumberFormatException n) {
                    GGLogger.log_exception(getClass(), n);
                    //ignore
                }
            }
        }
    }

    /**
     * Grouping by area gives one row per configured area. For each area, a second query lists its
     * types in type order, joined with ", ", for example "A, B".
     */
    public ArrayList<NotificationConfigItem> getNotificationConfigsForList() {
        ArrayList<NotificationConfigItem> configs = new ArrayList<>();
        Cursor cursor = getDB().query(TABLE_NOTIFICATIONS, SELECT_WARNNOTIFICATIONS, null, new String[0], COLUMN_NOTIFICATION_AREAID.getName(), null, null);
        String area;
        while (cursor.moveToNext()) {
            area = cursor.getString(0);
            Cursor cursorTypes = getDB().query(TABLE_NOTIFICATIONS, new String[]{COLUMN_NOTIFICATION_WARNTYPE.getName()}, COLUMN_NOTIFICATION_AREAID + "=?", new String[]{area}, null, null, COLUMN_NOTIFICATION_WARNTYPE.getName());
            String types = "";
            while (cursorTypes.moveToNext()) {
                if (!types.equals("")) {
                    types += ", ";
                }
                types += IPMAWarning.getVerboseType(cursorTypes.getInt(0));
            }
            cursorTypes.close();
            configs.add(new NotificationConfigItem(area, IPMAWarning.getAreaName(area), types));
        }
        cursor.close();
        return configs;
    }


    /**
     * The current time is fixed into the SQL when the method is called. It returns warnings active
     * now whose area and type match a saved preference and whose level is at least the saved
     * level, sorted by area and then by highest level. The caller must close the cursor.
     */
    public Cursor getWarningsToNotify(){
        return getDB().rawQuery("SELECT w." + TextUtils.join(", w.", SELECT_WARNIGS)+
                " FROM "+TABLE_NOTIFICATIONS+" as n "+
                 "LEFT JOIN "+TABLE_WARNINGS+" as w on n."+COLUMN_NOTIFICATION_AREAID + "=w."+COLUMN_WARN_IDAREA+" AND n."+COLUMN_NOTIFICATION_WARNTYPE+"=w."+COLUMN_WARN_INT_TYPE+" "+
                 "WHERE "+Calendar.getInstance().getTimeInMillis()+" between w."+COLUMN_WARN_TIME_START+" and w."+COLUMN_WARN_TIME_END+" and w."+COLUMN_WARN_INT_LEVEL+" >= n."+COLUMN_NOTIFICATION_WARNLEVEL+" "+
                 "ORDER BY w."+COLUMN_WARN_IDAREA+", w."+COLUMN_WARN_INT_LEVEL+" DESC", new String[]{});
    }


    /**
     * Returns true if this area, type and level had already been recorded, and moves the stored
     * end date to endDate. Otherwise it inserts a new record and returns false, so the first call
     * for a combination returns false and later calls return true.
     */
    public boolean notificationWasFired(String area, int idType, int idLevel, long endDate){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NOTIFICATION_DESP_WARN_ENDDATE.getName(), endDate);
        int nRows = getDB().update(TABLE_NOTIFICATIONS_DESP, cv, COLUMN_NOTIFICATION_DESP_AREAID+"=? AND "+COLUMN_NOTIFICATION_DESP_WARNTYPE+"=? AND "+COLUMN_NOTIFICATION_DESP_WARNLEVEL+"=?", new String[]{area, idType+"", idLevel+""});
        if (nRows > 0){
            return true;
        }
        else {
            // The ContentValues already holds the end date from the update attempt, so only the
            // key columns are added before the insert.
            cv.put(COLUMN_NOTIFICATION_DESP_AREAID.getName(), area);
            cv.put(COLUMN_NOTIFICATION_DESP_WARNTYPE.getName(), idType);
            cv.put(COLUMN_NOTIFICATION_DESP_WARNLEVEL.getName(), idLevel);
            getDB().insert(TABLE_NOTIFICATIONS_DESP, null, cv);
            return false;
        }
    }

}
