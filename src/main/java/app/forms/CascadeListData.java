/*
 * Stores cascading list entries as rows keyed by form, version, item and parent ids, and builds
 * the SQL text used to read or delete them by version. Each row points to its parent through
 * PARENT_ID, and one root row, with both ids set to -2, carries the top-level entries packed into
 * DISPLAY_VALUE. Version strings pass through escapeQuotes before they go into a quoted literal,
 * and every query runs through the polling service obtained from ServiceManager.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.StringUtil;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class CascadeListData extends Record {

    private static final EnumerableMap schema = new EnumerableMap();
    private static final String rootItemsWhere;
    private static final String distinctVersionsQuery;

    static {
        // One column layout is stored under key "0" of the schema map, and the descriptor below is
        // built from that map.
        Column[] columns = new Column[5];
        columns[0] = new Column("FORM_ID", ((byte) 2));
        columns[1] = new Column("VERSION", ((byte) 7));
        columns[2] = new Column("ITEM_ID", ((byte) 2));
        columns[3] = new Column("PARENT_ID", ((byte) 2));
        columns[((byte) 4)] = new Column("DISPLAY_VALUE", ((byte) 7));
        CascadeListData.schema.put(Integer.toString(0), columns);

        descriptor = new ObjectType("CascadeListData", CascadeListData.schema, CascadeListData.class);
        // Where-clause prefix for the root row; findRootByVersion appends the quoted version, so
        // version 3a gives PARENT_ID=-2 AND ITEM_ID=-2 AND VERSION='3a'.
        rootItemsWhere = new StringBuffer("PARENT_ID").append("=")
                .append(-2).append(" AND ").append("ITEM_ID").append("=")
                .append(-2).append(" AND ").append("VERSION").append("=").toString();
        // Ends with FORM_ID= so findVersionsByFormId only appends the numeric id, e.g. id 7 gives
        // ... WHERE FORM_ID=7.
        distinctVersionsQuery = new StringBuffer("SELECT DISTINCT(")
                .append("VERSION").append(") FROM CascadeListData WHERE ").append("FORM_ID")
                .append("=").toString();
    }

    public static final ObjectType descriptor;

    public CascadeListData() {
        super(CascadeListData.descriptor);
    }

    public CascadeListData(int formId, String version, int itemId, int parentId, String displayValue) {
        super(CascadeListData.descriptor);
        this.setInt("FORM_ID", formId);
        this.setObject("VERSION", version);
        this.setInt("ITEM_ID", itemId);
        this.setInt("PARENT_ID", parentId);
        this.setObject("DISPLAY_VALUE", displayValue);
    }

    // doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    public static void deleteByVersion(String version) {
        // A blank version builds no query and touches no rows.
        if (StringUtil.isBlank(version)) {
            return;
        }
        String query = new StringBuffer("DELETE FROM CascadeListData WHERE ").append("VERSION").append("=")
                .append("\'").append(escapeQuotes(version)).append("\'").toString();
        ServiceManager.getInstance().getPollingService().hasTable(query);
    }

    public static SortableList findByVersion(String version) {
        // Returns every row of the version, root and children alike; a version such as O'Brien
        // becomes the literal 'O''Brien'.
        String queryToFindChildItems = "Select * from CascadeListData where VERSION = \'" + escapeQuotes(version) + "\'";
        return ServiceManager.getInstance().getPollingService().queryByKey(CascadeListData.descriptor, queryToFindChildItems);
    }

    public static SortableList findRootByVersion(String version) {
        String query = new StringBuffer(CascadeListData.rootItemsWhere).append("\'").append(escapeQuotes(version)).append("\'").toString();
        SortableList items = ServiceManager.getInstance().getPollingService().queryFiltered(
                CascadeListData.descriptor, query, null);
        // Both no root row and several root rows count as no usable root, so the caller gets null.
        if ((items.size() == 0) || (items.size() > 1)) {
            return null;
        }
        
        return StringUtil.splitByChar(((CascadeListData) items.get(0)).getDisplayValue(), '\u007f');
    }

    public static SortableList findVersionsByFormId(int formId) {
        String query = new StringBuffer(CascadeListData.distinctVersionsQuery).append(formId).toString();
        // The type code passed is the same one the VERSION column is declared with.
        return ServiceManager.getInstance().getPollingService().queryRaw(query, ((byte) 7));
    }

    /**
     * Builds the clause for the direct children of one parent in one version, e.g. version 2 and
     * parent 5 give VERSION='2' AND PARENT_ID=5; the caller runs it.
     */
    public static String buildWhereClause(String version, int parentId) {
        return new StringBuffer("VERSION").append("=").append("\'")
                .append(escapeQuotes(version)).append("\'").append(" AND ").append("PARENT_ID").append("=").append(parentId)
                .toString();
    }

    public String getDisplayValue() {
        return this.getString("DISPLAY_VALUE");
    }
    
    public int getItemId() {
        return this.getInt("ITEM_ID");
    }

    public String getVersion() {
        return this.getString("VERSION");
    }

    @Override
    public String toString() {
        // The record prints as its display value wherever it is turned into text.
        return this.getString("DISPLAY_VALUE");
    }

}
