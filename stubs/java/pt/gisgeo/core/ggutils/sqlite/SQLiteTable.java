// Stand-in for the maker's pt.gisgeo.core library (not available): a table definition that yields its CREATE script.
package pt.gisgeo.core.ggutils.sqlite;

public class SQLiteTable {
    private final String name;
    private final SQLiteColumn[] columns;

    public SQLiteTable(String name, SQLiteColumn[] columns) {
        this.name = name;
        this.columns = columns;
    }

    /** CREATE TABLE IF NOT EXISTS name (col1 TYPE1, col2 TYPE2, ...) */
    public String getSQLiteScript() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(columns[i].getName()).append(' ').append(columns[i].getType());
        }
        return sb.append(')').toString();
    }
}
