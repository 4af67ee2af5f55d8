/*
 * Keeps locally stored cascade list data in step with the server for forms and their fields.
 * syncCascades compares pending CascadeDataLog rows with stored CascadeListData versions per form.
 * It deletes versions no longer wanted and queues one task per form field that needs fresh data,
 * then empties the log. Each queued task sends an MDM2027 request for its field. It turns the
 * reply's rows into parent-linked CascadeListData entries and saves them together. formId and
 * formFieldId are persisted through writeFields and readFields, so a queued task keeps its target.
 */
package app.sync;

import app.collect.SortableList;
import app.comm.DispatchMessage;
import app.di.ServiceManager;
import app.forms.CascadeDataLog;
import app.forms.CascadeListData;
import xml.MessageReader;
import xml.MessageWriter;
import persistence.Condition;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;

import com.brasatix.device.ApplicationController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class CascadeListSyncTask extends PersistableCommTask {
    private static final Logger LOG3 = Logger.getLogger("NetworkIO");
    /**
     * Entries built by readBody for the last response, saved in one saveAll call.
     */
    SortableList cascadeRows;
    private int formId;
    private int formFieldId;

    /**
     * Used by syncCascades when queueing a fetch for one form field.
     */
    public CascadeListSyncTask(int formId, int formFieldId) {
        super("Getting cascade List data", "MDM2027", "MDM2028");
        this.formId = formId;
        this.formFieldId = formFieldId;
    }

    public CascadeListSyncTask(DispatchMessage message) {
        // formId and formFieldId are not set here; readFields fills them from the persisted
        // stream.
        super("Getting cascade List data", "MDM2027", "MDM2028", message);
    }

    /**
     * Does nothing unless the field factory is enabled. formIdsToDelete may be null, but formIds
     * must not be. Stored versions are version strings, since deleteRows casts each to String.
     */
    public static void syncCascades(SortableList formIdsToDelete, SortableList formIds) {
        if (ServiceManager.getInstance().getUiProvider().getFieldFactory().isEnabled()) {
            // Forms listed for deletion lose all their stored versions.
            if (formIdsToDelete != null && formIdsToDelete.size() > 0) {
                for(int i = 0; i < formIdsToDelete.size(); ++i) {
                    SortableList deleteList = CascadeListData.findVersionsByFormId((Integer)formIdsToDelete.get(i));
                    deleteRows(deleteList);
                }
            }

            SortableList distinctFormIds = CascadeDataLog.selectDistinctFormIds();

            int i;
            // A form in formIds with no log rows has its stored versions dropped.
            for(i = 0; i < formIds.size(); ++i) {
                if (!distinctFormIds.contains(formIds.get(i))) {
                    SortableList deleteList = CascadeListData.findVersionsByFormId((Integer)formIds.get(i));
                    deleteRows(deleteList);
                }
            }

            for(i = 0; i < distinctFormIds.size(); ++i) {
                SortableList storedCascadeRows = CascadeListData.findVersionsByFormId((Integer)distinctFormIds.get(i));
                // Fetches this form's log rows; each carries a form field id and a version.
                SortableList newCascadeRows = ServiceManager.getInstance().getPollingService().queryAll(CascadeDataLog.TABLE, new Condition("FORM_ID", 1, distinctFormIds.get(i)));
                // No log rows means every stored version of this form is removed.
                if (newCascadeRows.size() == 0) {
                    deleteRows(storedCascadeRows);
                } else if (storedCascadeRows.size() == 0) {
                    for(int j = 0; j < newCascadeRows.size(); ++j) {
                        CascadeDataLog direct = (CascadeDataLog)newCascadeRows.get(j);
                        ServiceManager.getInstance().getGpsService().queueTask(new CascadeListSyncTask(direct.getFormId(), direct.getFormFieldId()));
                    }
                } else {
                    // Versions present on both sides need no work
                    for(int j = 0; j < newCascadeRows.size(); ++j) {
                        CascadeDataLog direct = (CascadeDataLog)newCascadeRows.get(j);
                        if (storedCascadeRows.contains(direct.getVersion())) {
                            storedCascadeRows.remove(direct.getVersion());
                            newCascadeRows.remove(direct);
                            // Removing shifts the next row into index j, so j is stepped back to
                            // examine it. With rows v1, v2 and stored v1, v3, removing v1 puts v2
                            // at index 0, which is checked next.
                            --j;
                        }
                    }

                    // Versions still listed here were stored but absent from the log, so they are
                    // deleted.
                    for(int j = 0; j < storedCascadeRows.size(); ++j) {
                        CascadeListData.deleteByVersion((String)storedCascadeRows.get(j));
                    }

                    // Log rows left over have versions not stored locally, so their fields are
                    // fetched again.
                    for(int j = 0; j < newCascadeRows.size(); ++j) {
                        CascadeDataLog direct = (CascadeDataLog)newCascadeRows.get(j);
                        ServiceManager.getInstance().getGpsService().queueTask(new CascadeListSyncTask(direct.getFormId(), direct.getFormFieldId()));
                    }
                }
            }

            // The log is cleared after reconciling so the next call works only on rows added
            // later.
            ServiceManager.getInstance().getPollingService().deleteAll(CascadeDataLog.TABLE);
        }
    }

    private static void deleteRows(SortableList deleteList) {
        // A null list is treated as nothing to delete.
        if (deleteList != null) {
            for(int i = 0; i < deleteList.size(); ++i) {
                CascadeListData.deleteByVersion((String)deleteList.get(i));
            }

        }
    }

    // A value starting with '\u00a7' marks a column without an entry
    private boolean isSectionMarker(String columnValue) {
        // Trims before checking the first character, so leading spaces do not hide the marker;
        // null or blank values are never markers.
        return columnValue != null && columnValue.trim().length() > 0 && columnValue.trim().charAt(0) == 167;
    }

    @Override
    protected void readFields(DataInputStream reader, int version) throws IOException {
        // Read order must match writeFields: formId first, then formFieldId.
        this.formId = reader.readInt();
        this.formFieldId = reader.readInt();
    }

    @Override
    public boolean isRepeatable() {
        // Not repeatable.
        return false;
    }

    @Override
    protected void writeFields(DataOutputStream writer) throws IOException {
        writer.writeInt(this.formId);
        writer.writeInt(this.formFieldId);
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        // formId is not sent; only formFieldId identifies the request, and formId just tags the
        // saved entries.
        MessageWriter writer = new MessageWriter("MDM2027");
        writer.addInt("U", ApplicationController.getInstance().getSession().getWorkId());
        writer.addAttribute("S", ApplicationController.getInstance().getDataStore().getSerialNumber());
        writer.addInt("DID", ApplicationController.getInstance().getDataStore().getDeviceId());
        writer.addAttribute("DTM", DateUtil.formatCompactGmt(now()));
        writer.addInt("FFID", this.formFieldId);
        writer.write(out);
    }

    @Override
    protected void readBody(InputStream stream) throws IOException {
        MessageReader mess = this.parseResponse(stream);
        AbstractMap keyValues = mess.getAttributes();
        String formVersion = (String)keyValues.get("FV");
        String tableHeader = (String)keyValues.get("COLS");
        this.cascadeRows = new SortableList();
        SortableList columnHeaders = StringUtil.splitByChar(tableHeader, '\u007f');
        boolean firstRow = true;
        // One slot per column holding the latest entry created in that column; the slot to a
        // column's left supplies its parent.
        CascadeListData[] leaves = new CascadeListData[columnHeaders.size()];
        // Incremented after each entry, so entries get 1, 2, 3 and so on in creation order.
        int maxColumnWidth = 1;

        for(String c = mess.readTag(); c != null; c = mess.readTag()) {
            // Only R tags carry rows; other tags are read past.
            if ("R".equals(c)) {
                String tableRow = mess.getRemainder();
                if (LOG3.isLevelEnabled(2)) {
                    LOG3.debug("CascadeListSyncTask", "Tag data is : " + tableRow);
                }

                if (tableRow != null && tableRow.endsWith("/>")) {
                    // Cuts at the first "/>", dropping the closing tag and anything after it.
                    tableRow = tableRow.substring(0, tableRow.indexOf("/>"));
                }

                if (!StringUtil.isBlank(tableRow)) {
                    tableRow = " " + tableRow.trim();
                    SortableList rowvalues = StringUtil.splitByChar(tableRow, '\u007f');
                    if (firstRow) {
                        // The first row must have one value per header column; otherwise parsing
                        // aborts before anything is saved.
                        if (rowvalues.size() != columnHeaders.size()) {
                            throw new RuntimeException("Column length doesn't match with the Row data length...");
                        }

                        // Each column of the first row is the child of the entry to its left
                        for(int i = 0; i < columnHeaders.size() && !this.isSectionMarker((String)rowvalues.get(i)); ++i) {
                            // -1 means no parent, used for the first column.
                            int parentId = -1;
                            if (i > 0 && leaves[i - 1] != null) {
                                parentId = leaves[i - 1].getItemId();
                            }

                            leaves[i] = new CascadeListData(this.formId, formVersion, maxColumnWidth++, parentId, ((String)rowvalues.get(i)).trim());
                            this.cascadeRows.add(leaves[i]);
                        }

                        firstRow = false;
                    } else {
                        // Set once this row yields a new value; a blank cell repeats its column
                        // only after that.
                        boolean dataRow = false;

                        for(int i = 0; i < rowvalues.size(); ++i) {
                            if (!StringUtil.isBlank((String)rowvalues.get(i))) {
                                if (this.isSectionMarker((String)rowvalues.get(i))) {
                                    // A marker clears the slot, so the next column's entry becomes
                                    // a root with parent -1.
                                    leaves[i] = null;
                                } else {
                                    // Parent is the left neighbour's entry, or -1 if that slot is
                                    // empty or this is column 0. With header A,B and first row
                                    // x,y, a later row blank,q leaves x in column 0, so q gets x's
                                    // item id as parent.
                                    leaves[i] = (CascadeListData)(i > 0 && leaves[i - 1] != null ? new CascadeListData(this.formId, formVersion, maxColumnWidth++, leaves[i - 1].getItemId(), ((String)rowvalues.get(i)).trim()) : new CascadeListData(this.formId, formVersion, maxColumnWidth++, -1, ((String)rowvalues.get(i)).trim()));
                                    this.cascadeRows.add(leaves[i]);
                                    dataRow = true;
                                }
                            } else if (dataRow && StringUtil.isBlank((String)rowvalues.get(i)) && leaves[i] != null && leaves[i - 1] != null) {
                                // A blank cell after a new value repeats the previous value under the new parent
                                leaves[i] = new CascadeListData(this.formId, formVersion, maxColumnWidth++, leaves[i - 1].getItemId(), leaves[i].getDisplayValue());
                                this.cascadeRows.add(leaves[i]);
                            }
                        }
                    }
                }
            }
        }

        // Appends one more entry with -2 in both numeric slots and the raw header text.
        this.cascadeRows.add(new CascadeListData(this.formId, formVersion, -2, -2, tableHeader));
        // All entries are saved together after the whole reply is parsed.
        ServiceManager.getInstance().getPollingService().saveAll(CascadeListData.descriptor, this.cascadeRows);
        super.readBody(stream);
    }
}
