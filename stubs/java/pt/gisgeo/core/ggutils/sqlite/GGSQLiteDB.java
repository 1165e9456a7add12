// Stand-in for the maker's pt.gisgeo.core library (not available): base SQLite database wrapping an SQLiteOpenHelper.
package pt.gisgeo.core.ggutils.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class GGSQLiteDB {
    private final SQLiteOpenHelper helper;
    private final int flag;

    /** flag: 1 opens the database readable, 2 writable. */
    public GGSQLiteDB(Context context, String name, int version, int flag) {
        this.flag = flag;
        this.helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                runUpgradeScripts(db, oldVersion, newVersion);
            }
        };
    }

    /** CREATE TABLE statements for every table of the schema. */
    protected abstract String[] getCreateTableScripts();

    /** Base upgrade: creates the tables that are missing, keeping existing data. Overrides should call super. */
    protected void runUpgradeScripts(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (String script : getCreateTableScripts())
            db.execSQL(script);
    }

    /** The readable database for flag 1, otherwise the writable one. */
    public SQLiteDatabase getDB() {
        return flag == 1 ? helper.getReadableDatabase() : helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** Deletes every row of table. */
    public void deleteTableData(String table) {
        helper.getWritableDatabase().delete(table, null, null);
    }

    public void executeDelete(String table, String where, String[] args) {
        helper.getWritableDatabase().delete(table, where, args);
    }
}
