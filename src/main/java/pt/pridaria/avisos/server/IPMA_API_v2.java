/*
 * Downloads the IPMA weather-warning JSON and replaces the local warnings table with its contents.
 * A caller runs the task with ACTION_SYNC, and backgroundTask dispatches to syn_data. syn_data
 * fetches the feed, opens the database lazily, then deletes the stored warnings and inserts one
 * row per feed entry inside a single transaction. Each row keeps the raw strings and times, plus
 * integer type, level and zone codes, and start and end times snapped to whole hours. The
 * transaction is marked successful and the sync date saved only after every row is stored;
 * otherwise the finally block rolls it back.
 */
package pt.pridaria.avisos.server;

import android.content.ContentValues;
import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.gisgeo.core.ggutils.GGLogger;
import pt.gisgeo.core.ggutils.server.GGAsyncExecutor;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.gisgeo.core.ggutils.server.GGAsyncTaskResult;
import pt.gisgeo.core.ggutils.server.GGHTTPClient;
import pt.pridaria.avisos.dto.IPMAWarning;
import pt.pridaria.avisos.sqlite.LocalDB;
import pt.pridaria.avisos.utils.AppMyUtils;

public class IPMA_API_v2 extends GGAsyncExecutor {

    /**
     * The base URL can be overridden through the ipma.server.url system property. syn_data appends
     * the feed path directly, so an override needs a trailing slash.
     */
    private static final String IPMA_SERVER_URL = System.getProperty("ipma.server.url", "https://api.ipma.pt/");

    public static final String ACTION_SYNC = "1";

    /**
     * Application context handed to LocalDB and to the sync-date update; it is held for the life
     * of the task.
     */
    private final Context context;
    /**
     * Opened on first use by openLocalBD and reused by later syncs on the same instance. It stays
     * null if the JSON fails to parse before the database is needed.
     */
    private LocalDB _localDB;

    public IPMA_API_v2(GGAsyncTaskListener_v2 taskListener, Context context) {
        super(taskListener);
        this.context = context;
    }

    @Override
    protected GGAsyncTaskResult backgroundTask(String... args) {
        // Expects at least one argument. Any action other than ACTION_SYNC yields an error result
        // with code 0 and an empty message.
        if (args[0].equals(ACTION_SYNC))
            return syn_data();
        else
            return GGAsyncTaskResult.newErrorResponse(0, "");
    }

    private void openLocalBD() {
        if (_localDB == null)
            _localDB = new LocalDB(context, 2);
    }

    private GGAsyncTaskResult syn_data() {
        // A null reply skips parsing and falls through to the generic error at the end of the
        // method.
        String serverReply = GGHTTPClient.get(IPMA_SERVER_URL + "public-data/warnings/warnings_www.json");
        if (serverReply != null) {
            try {
                JSONObject jsonObj = new JSONObject(serverReply);

                //
                // abrir BD local
                //
                openLocalBD();
                // Rolled back unless every row is stored, so a failed sync keeps the old warnings.
                _localDB.getDB().beginTransactionNonExclusive();

                //
                // apagar dados existentes
                //
                _localDB.deleteTableData(LocalDB.TABLE_WARNINGS);

                //
                // parse result
                //
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                // The pattern has no zone field, so feed times are read as UTC. For example,
                // 12:00:00 in the feed is stored as the epoch milliseconds of 12:00 UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                // The deletion above is not yet committed. A ParseException here is caught below,
                // and the rollback in finally keeps the old rows.
                Date dataAtualiza = format.parse(jsonObj.getString("dataAtualiza"));

                if (dataAtualiza == null) {
                    GGLogger.log_e(getClass().getName(), "----> dataAtualiza is NULL!!");
                    return GGAsyncTaskResult.newErrorResponse(0, null);
                }

                JSONArray contentsJSONArray = jsonObj.getJSONArray("data");
                // An empty data array commits an empty table and still counts as a successful
                // sync.
                for (int i = 0; i < contentsJSONArray.length(); i++) {
                    //
                    // aviso
                    //
                    JSONObject warnObj = contentsJSONArray.getJSONObject(i);

                    //
                    // nivel de aviso
                    //
                    String warnLevel = warnObj.getString("awarenessLevelID");

                    //
                    // tipo de aviso
                    //
                    String warnType = warnObj.getString("awarenessTypeName");

                    //
                    // data de inicio
                    //
                    Date warnStartDate = format.parse(warnObj.getString("startTime"));

                    //
                    // data de fim
                    //
                    Date warnEndDate = format.parse(warnObj.getString("endTime"));

                    // Returning here without setTransactionSuccessful makes the finally block roll
                    // back the deletion and every row inserted so far.
                    if (warnStartDate == null || warnEndDate == null) {
                        GGLogger.log_e(getClass().getName(), "----> startTime OR endTime NULL!!");
                        return GGAsyncTaskResult.newErrorResponse(0, null);
                    }

                    ContentValues contentValues = new ContentValues();
                    contentValues.put(LocalDB.COLUMN_WARN_IDAREA.getName(), warnObj.getString("idAreaAviso"));
                    contentValues.put(LocalDB.COLUMN_WARN_TEXT.getName(), warnObj.getString("text"));
                    contentValues.put(LocalDB.COLUMN_WARN_TYPE.getName(), warnType);
                    contentValues.put(LocalDB.COLUMN_WARN_LEVEL.getName(), warnLevel);
                    contentValues.put(LocalDB.COLUMN_WARN_TIME_START.getName(), warnStartDate.getTime());
                    contentValues.put(LocalDB.COLUMN_WARN_TIME_END.getName(), warnEndDate.getTime());

                    int warnIntTypeID = IPMAWarning.getType(warnType);
                    contentValues.put(LocalDB.COLUMN_WARN_INT_LEVEL.getName(), IPMAWarning.getLevel(warnLevel));
                    contentValues.put(LocalDB.COLUMN_WARN_INT_TYPE.getName(), warnIntTypeID);
                    // Only sea turmoil is stored as zone MAR; every other type, including unknown
                    // ones, becomes TERRA.
                    contentValues.put(LocalDB.COLUMN_WARN_ZONE.getName(), warnIntTypeID == IPMAWarning.TYPE_SEATURMOIL ? IPMAWarning.ZONE_MAR : IPMAWarning.ZONE_TERRA);


                    // The start hour is floored in the device's default time zone: a start of
                    // 14:37:20 becomes 14:00:00.000.
                    Calendar helperData = Calendar.getInstance();
                    helperData.setTime(warnStartDate);
                    helperData.set(Calendar.MINUTE, 0);
                    helperData.set(Calendar.SECOND, 0);
                    helperData.set(Calendar.MILLISECOND, 0);
                    contentValues.put(LocalDB.COLUMN_WARN_TIME_START_HOUR.getName(), helperData.getTimeInMillis());

                    // The end hour is rounded up to the next whole hour, but seconds are cleared
                    // before the minute test. So 18:20:10 becomes 19:00, while 18:00:45 becomes
                    // 18:00 because its minute is 0.
                    helperData = Calendar.getInstance();
                    helperData.setTime(warnEndDate);
                    helperData.set(Calendar.MILLISECOND, 0);
                    helperData.set(Calendar.SECOND, 0);
                    if (helperData.get(Calendar.MINUTE) != 0) {
                        helperData.set(Calendar.MINUTE, 0);
                        helperData.add(Calendar.HOUR_OF_DAY, 1); // SERI NECESSARIO PASSAR PARA A PROXIMA HORA
                    }
                    contentValues.put(LocalDB.COLUMN_WARN_TIME_END_HOUR.getName(), helperData.getTimeInMillis());

                    // insert
                    long result = _localDB.getDB().insert(LocalDB.TABLE_WARNINGS, null, contentValues);
                    // SQLiteDatabase.insert returns -1 on failure. The sync stops at the first
                    // failed row, and the sync dates are not updated.
                    if (result < 0) { //  erro
                        return GGAsyncTaskResult.newErrorResponse(0, String.format("Error inserting data on table '%s'", LocalDB.TABLE_WARNINGS));
                    }
                }

                // This only marks the work for commit. The commit itself happens in endTransaction
                // in the finally block, after the sync dates are updated with the feed's own
                // update time rather than the device clock.
                _localDB.getDB().setTransactionSuccessful();
                AppMyUtils.updateSyncDates(context, dataAtualiza.getTime());

                return GGAsyncTaskResult.newSuccessResponse(null);

            } catch (JSONException ex) {
                GGLogger.log_exception(getClass(), ex);
            } catch (ParseException e) {
                GGLogger.log_w(getClass().getName(), "ParseException: " + e.getMessage());
            } finally {
                // Covers a failure before the database was opened and a failure before the
                // transaction began.
                if (_localDB != null && _localDB.getDB().inTransaction())
                    _localDB.getDB().endTransaction();
            }
        }

        // Reached on a null reply, a JSONException or a ParseException; the caller gets code 0 and
        // no detail.
        return GGAsyncTaskResult.newErrorResponse(0, "");
    }
}
