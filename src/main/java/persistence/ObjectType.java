/*
 * Describes a stored object type: its name, a backing store map holding its Column[] layout, an
 * optional class to instantiate for its records, and the key column found at construction. The
 * store must already hold the layout under the key getColumns reads, because the constructor scans
 * it at once. Record uses getColumns to write values in column order, getColumnsFor to read them
 * back, createEntity to build records and findColumn to type-check fields.
 */
package persistence;

import app.collect.EnumerableMap;
import app.util.Logger;

public class ObjectType {
    public final String name;
    public final EnumerableMap store;
    public final Class entityClass;
    public final Column keyColumn;

    private static final Logger log = Logger.getLogger("Persistence");

    public ObjectType(String name, EnumerableMap store, Class entityClass) {
        this.name = name;
        this.store = store;
        this.entityClass = entityClass;

        Column[] columns = getColumns();
        Column key = null;
        // Stops at the first column whose flag bit 1 is set; later flagged columns are ignored,
        // and keyColumn stays null if none is flagged.
        for (int i = 0; i < columns.length && key == null; i++) {
            Column maybe = columns[i];
            // flag bit 1 marks the key column
            if ((maybe.flags & 1) != 0) {
                key = maybe;
            }
        }

        keyColumn = key;
    }

    /**
     * Builds the entity class through its no-argument constructor when one is set. If that fails,
     * the error is logged and a plain Record of this type is returned, so callers always get a
     * record.
     */
    public Record createEntity() {

        if (entityClass != null) {
            try {
                return (Record)(entityClass.newInstance());
            } catch (Exception e) {
                log.errorWithThrowable("COType", "Error creating an instance of a native class: [" + entityClass + "] " + entityClass.getName(), e);
            }
        }

        return new Record(this);
    }


    /**
     * Linear scan by exact name. Returns null for names outside the layout, which Record.checkType
     * treats as free-form extra fields.
     */
    Column findColumn(String columnName) {
        Column[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            if (c.name.equals(columnName)) {
                return c;
            }
        }

        return null;
    }


    /**
     * getColumnKey returns 0 for every argument, so the layout is read from the store under the
     * key "0".
     */
    public Column[] getColumns() {
        String columnKey = Integer.toString(getColumnKey(24));
        return (Column[])store.get(columnKey);
    }

    /**
     * Uses the per-id layout when the store holds one, otherwise the default layout. Both keys are
     * "0" at present, so both lookups return the same array.
     */
    public Column[] getColumnsFor(int userId) {
        String columnKey = Integer.toString(getColumnKey(userId));
        Column[] columns = (Column[])store.get(columnKey);

        if (columns == null) {
            columns = getColumns();
        }

        return columns;
    }

    public int getColumnKey(int userId) {
        // every id currently shares the same column layout
        return 0;
    }

    /**
     * Two types are equal when their layouts match by sameColumns and their names, entity classes
     * and key columns match; the store itself is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ObjectType)) {
            return false;
        }

        ObjectType tp = (ObjectType)o;

        if (Column.sameColumns(getColumns(), tp.getColumns()) == false) {
            return false;
        }

        if (name.equals(tp.name) == false) {
            return false;
        }

        if (entityClass != null ? entityClass.equals(tp.entityClass) == false : tp.entityClass != null) {
            return false;
        }

        if (keyColumn != null ? keyColumn.equals(tp.keyColumn) == false : tp.keyColumn != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + store.hashCode();
        result = 31 * result + (entityClass != null ? entityClass.hashCode() : 0);
        result = 31 * result + (keyColumn != null ? keyColumn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "COType{" +
                "name='"+name+'\'' +
                '}';
    }
}
