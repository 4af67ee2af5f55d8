/*
 * Keeps an in-progress copy of one version's cascading list as a single record: the whole list of
 * CascadeListData rows in CASCASELIST plus a number in COUNT_VALUE, looked up by version through
 * the polling service. The static readers load that record and filter its list in memory, either
 * by parent id or by the -2/-2 root rule that CascadeListData applies to database rows.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.StringUtil;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class CascadeListDraftData extends Record {

    private static final EnumerableMap schema = new EnumerableMap();


    public CascadeListDraftData() {
        super(CascadeListDraftData.descriptor);
    }

    public CascadeListDraftData(String version, SortableList cascadeList, int countValue) {

        super(CascadeListDraftData.descriptor);

        this.setObject("VERSION", version);
        this.setObject("CASCASELIST", cascadeList);
        this.setInt("COUNT_VALUE", countValue);
    }

    public static SortableList getChildrenByParent(String version, int parentId) {

        // A missing draft yields an empty list, while a draft with no stored list yields null, so
        // callers must handle both.
        CascadeListDraftData draftData = findByVersion(version);
        SortableList result = new SortableList();
        if (draftData != null) {
            SortableList itemList = (SortableList) draftData.get("CASCASELIST");
            if (itemList == null) {
                return null;
            }

            if (itemList.size() > 0) {
                for (int i = 0; i < itemList.size(); i++) {
                    CascadeListData data = (CascadeListData) itemList.get(i);
                    // PARENT_ID is compared through its text form, so any numeric type the column
                    // returns works; null list entries are skipped.
                    if (data != null && Integer.parseInt(data.get("PARENT_ID").toString()) == parentId) {
                        result.add(data);
                    }
                }
            }
        }

        return result;
    }

    public static CascadeListDraftData findByVersion(String version) {
        return (CascadeListDraftData) ServiceManager.getInstance().getPollingService().findByKey(CascadeListDraftData.descriptor, version);
    }

    public static SortableList getRootByVersion(String version) {

        CascadeListDraftData draftData = findByVersion(version);
        SortableList result = new SortableList();
        if (draftData != null) {
            SortableList itemList = (SortableList) draftData.get("CASCASELIST");
            if (itemList == null) {
                return null;
            }

            if (itemList.size() > 0) {
                for (int i = 0; i < itemList.size(); i++) {
                    CascadeListData data = (CascadeListData) itemList.get(i);
                    if (data != null) {
                        int parentId = Integer.parseInt(data.get("PARENT_ID").toString());
                        int itemId = Integer.parseInt(data.get("ITEM_ID").toString());
                        // -2 in both ids marks the root row, the same rule CascadeListData uses.
                        if (parentId == -2 && itemId == -2) {
                            result.add(data);
                        }
                    }
                }
            }
        }

        SortableList items = result;
        // Unlike CascadeListData.findRootByVersion, several root rows are accepted here and only
        // the first is used; none gives null.
        if (items.size() == 0) {
            return null;
        }
        return StringUtil.splitByChar(((CascadeListData) items.get(0)).getDisplayValue(), '\u007f');
    }

    public static int getCountValue(String version) {

        int count = 0;

        // Reads the same record as findByVersion; a missing draft leaves the count at 0.
        CascadeListDraftData record = (CascadeListDraftData) ServiceManager.getInstance().getPollingService().findByKey(CascadeListDraftData.descriptor, version);
        if (record != null) {
            count = Integer.parseInt(record.get("COUNT_VALUE").toString());
        }

        return count;
    }

    static {
        // findByKey is given the version string, so this record is found by its VERSION value.
        Column[] columns = new Column[3];
        columns[0] = new Column("VERSION", ((byte) 7), 1);
        columns[1] = new Column("CASCASELIST", ((byte) 9));
        columns[2] = new Column("COUNT_VALUE", ((byte) 2));
        CascadeListDraftData.schema.put(Integer.toString(0), columns);

        descriptor = new ObjectType("CascadeListDraftData", CascadeListDraftData.schema, CascadeListDraftData.class);
    }

    public static final ObjectType descriptor;
}
