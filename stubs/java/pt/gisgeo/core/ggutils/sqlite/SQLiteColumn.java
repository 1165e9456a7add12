// Stand-in for the maker's pt.gisgeo.core library (not available): a table column's name and SQL type.
package pt.gisgeo.core.ggutils.sqlite;

public class SQLiteColumn {
    private final String name;
    private final String type;

    public SQLiteColumn(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The column name, so columns can be concatenated straight into SQL. */
    @Override
    public String toString() {
        return name;
    }
}
