/*
 * Builds a form input out of a chain of dropdowns, one for each column name the cascade data lists
 * for the field's version, each with an optional label. Picking an item in one dropdown loads that
 * item's children into the next dropdown, which then resets every dropdown after it. A leading
 * "None" entry lets a level stay unset. The draft store or the polling service supplies the items,
 * chosen by the metadata dirty flag. Default values and restored text are applied left to right
 * with selectByValue, and getValue writes "Column:value" pairs that toCascadeFormat turns back
 * into plain values.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.CascadeListData;
import app.forms.CascadeListDraftData;
import app.forms.FormField;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.Logger;
import app.util.StringUtil;

import com.brasatix.device.NativeActivity;

public class CascadeField extends InputField {

    private static final Logger LOG = Logger.getLogger("UIInfo");
    private CascadeSpinner firstSpinner;
    String cascadeVersion;
    /**
     * Static, so all CascadeField instances share one placeholder, and each constructor replaces
     * it with one built from its own form ID and version. It is inserted at index 0 of every
     * non-empty list a spinner loads.
     */
    static private CascadeListData noneItem;
    private TextView labelView = null;

    /**
     * Lets the inner spinner pick its data source without touching the private field directly.
     */
    static boolean isRemoteSource(CascadeField instance) {

        return instance.remoteSource;
    }

    /**
     * Last spinner that createView moved focus to; the next call continues from here.
     */
    private CascadeSpinner lastFocused;
    /**
     * Taken from the metadata dirty flag; when true, items come from the draft store instead of a
     * polling-service query.
     */
    private boolean remoteSource = false;

    public CascadeField(Context ctx, FormField metadata) {
        super(metadata.getInt("ID"), metadata
                .getString("NAME"));
        remoteSource = metadata.isDirty();
        // View ID 1 goes to the field label; column labels take IDs from 2 upward.
        labelView = createLabel(ctx, label, 1);
        if (labelView != null) {
            labelView.setHorizontallyScrolling(false);
            views.add(labelView);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Margins are raw pixel values, shared by every column label and spinner.
        params.setMargins(15, 0, 5, 0);

        cascadeVersion = metadata
                .getString("CASCADE_FILE_VERSION");
        noneItem = new CascadeListData(metadata
                .getInt("FORM_ID"),
                cascadeVersion, -3, -3, "None");

        // Root column names for the version, read from the same source the spinners will later
        // query.
        SortableList<String> columnData = (remoteSource) ? CascadeListDraftData
                .getRootByVersion(metadata
                        .getString("CASCADE_FILE_VERSION"))
                : CascadeListData.findRootByVersion(metadata
                        .getString("CASCADE_FILE_VERSION"));
        if (columnData != null && columnData.size() > 0) {
            int i = 2;
            CascadeSpinner newSpinner, last = null;
            TextView label_col;
            // Spinners are linked in column order, so getNext walks from the first column to the
            // last; the first one created is kept as the entry point.
            for (String col : columnData) {
                label_col = createLabel(ctx, col, i++);
                if (label_col != null) {
                    label_col.setLayoutParams(params);
                    views.add(label_col);
                }
                newSpinner = new CascadeSpinner(ctx, col);
                newSpinner.setLayoutParams(params);
                if (last != null) {
                    last.setNext(newSpinner);
                } else {
                    firstSpinner = newSpinner;
                }

                views.add(newSpinner);
                last = newSpinner;
            }
            // Only the first spinner is loaded directly, with parent ID -1; loadItems then
            // cascades down, filling or disabling each later spinner.
            firstSpinner.loadItems(
                    ctx,
                    metadata.getString("CASCADE_FILE_VERSION"),
                    -1);

            SortableList<String> values = null;
            // DEFAULT_VALUE is a comma-separated list matched by display text, one entry per
            // column from the first. For example, "North,Lake" selects North, which reloads the
            // second spinner, and then selects Lake there. A blank entry or running out of
            // spinners stops the walk.
            String default_value = metadata
                    .getString("DEFAULT_VALUE");
            CascadeSpinner reference = firstSpinner;
            if (!StringUtil.isBlank(default_value)) {
                values = StringUtil.splitByChar(default_value, ',');
                for (String val : values) {
                    if (reference != null && !StringUtil.isBlank(val)) {
                        reference.selectByValue(val);
                        reference = reference.getNext();
                    } else {
                        break;
                    }
                }
            }

            // Each spinner becomes its own selection listener, attached only after the initial
            // load and default selection.
            newSpinner = firstSpinner;
            while (newSpinner != null) {
                newSpinner.setOnItemSelectedListener(newSpinner);
                newSpinner = newSpinner.getNext();
            }

        } else {
            // With no columns no spinner exists, so firstSpinner stays null and getValue and
            // getDescription return "".
            LOG.error(
                    "AndroidCascadeField",
                    "No Column data found for the version : "
                            + metadata
                            .getString("CASCADE_FILE_VERSION"));
        }
    }

    static CascadeListData getNoneItem() {

        return noneItem;
    }

    /**
     * Returns null for blank text so that callers skip the label. Otherwise the text gets a
     * trailing colon, so "Region" becomes "Region:".
     */
    private TextView createLabel(Context ctx, String inputLabel, int key) {
        if (StringUtil.isBlank(inputLabel))
            return null;
        TextView label = new TextView(ctx);
        label.setId(key);
        label.setPadding(2, 0, 0, 0);
        label.setGravity(Gravity.CENTER_VERTICAL);
        AndroidFontManager.getInstance().applyToTextView(label,
                           "inputfield.label");
        label.setTextColor(labelColor);
        label.setText(inputLabel + ":");
        label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        return label;
    }

    /**
     * Joins the selected display texts with commas and stops at the first spinner that has no
     * selection or sits on the "None" entry at position 0. A mandatory field with such a gap
     * yields "". Otherwise the comma left by the step before is dropped. Example: North, Lake,
     * None gives "North,Lake," inside the loop, and the trim returns "North,Lake". When every
     * level is set, the loop ends with no trailing comma.
     */
    @Override
    public String getDescription() {
        if (firstSpinner != null) {
            StringBuilder secondary = new StringBuilder();
            CascadeSpinner ref = firstSpinner;
            while (ref != null) {
                if (ref.getSelectedItem() != null
                        && ref.getSelectedItemPosition() > 0) {
                    secondary.append(ref.getSelectedItem().toString());
                    ref = ref.getNext();
                    if (ref != null)
                        secondary.append(",");
                } else if (mandatory) {
                    return "";
                } else if (secondary.toString().trim().endsWith(",")) {
                    return secondary.toString().substring(0,
                            secondary.toString().length() - 1);
                } else {
                    return secondary.toString();
                }
            }
            return secondary.toString();
        }
        return "";
    }

    /**
     * Lists every column as "Column:value" joined by ", ", with an empty value for a spinner at
     * position 0 or with no selection, for example "Region:North, Area:". A mandatory field
     * returns "" unless at least one column has a real selection. A non-mandatory field always
     * returns the full string.
     */
    @Override
    public String getValue() {
        if (firstSpinner != null) {
            StringBuilder secondary = new StringBuilder();
            CascadeSpinner ref = firstSpinner;
            boolean isValid = false;
            while (ref != null) {
                secondary.append(ref.getColumnName()).append(":");
                if (ref.getSelectedItem() != null
                        && ref.getSelectedItemPosition() > 0) {
                    secondary.append(ref.getSelectedItem().toString());
                    isValid = true;
                } else
                    secondary.append("");
                ref = ref.getNext();
                if (ref != null)
                    secondary.append(", ");
            }
            if ((mandatory && isValid) || !mandatory) {
                return secondary.toString();
            }
        }
        return "";
    }

    @Override
    public String getHint() {
        // Reads the same source as the constructor; while no root columns exist it shows a waiting
        // message, and otherwise there is no hint.
        SortableList<String> columnData = (!remoteSource) ? CascadeListData
                .findRootByVersion(cascadeVersion) : CascadeListDraftData
                .getRootByVersion(cascadeVersion);
        if (columnData == null || columnData.size() == 0) {
            return TextResources.getInstance().getText("cascade.data.download.wait");
        }
        return null;
    }

    @Override
    public void createView() {
        // Each call moves focus one spinner further, first to the first spinner and then to the
        // next one, as long as it exists and is enabled. At the last spinner, or before a disabled
        // one, nothing changes.
        if (lastFocused == null) {
            if (firstSpinner == null)
                return;
            firstSpinner.requestFocus();
            lastFocused = firstSpinner;
        } else {
            if (lastFocused.getNext() == null
                    || !lastFocused.getNext().isEnabled())
                return;
            lastFocused.getNext().requestFocus();
            lastFocused = lastFocused.getNext();
        }

    }

    @Override
    public void setLabelText(String labelText) {
        if (labelText != null && labelView != null) {
            // labelView is null when the field label was blank; the text is then not shown.
            labelView.setText(labelText);
        }
    }

    @Override
    public void setValueText(String valueText) {
        if (!StringUtil.isBlank(valueText)) {
            SortableList<String> cascadeValueList = null;
            // Accepts the getValue form; after conversion, values are selected left to right from
            // the first spinner, the same way DEFAULT_VALUE is.
            valueText = toCascadeFormat(valueText);
            CascadeSpinner reference = firstSpinner;
            if (reference != null) {
                cascadeValueList = StringUtil.splitByChar(valueText, ',');
                for (String cascadeText : cascadeValueList) {
                    if (reference != null && !StringUtil.isBlank(cascadeText)) {
                        reference.selectByValue(cascadeText);
                        reference = reference.getNext();
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns the getValue form back into comma-joined values: "A:x, B:y" gives "x,y,", and a
     * single "A:x" gives "x,". Entries with an empty value are skipped.
     */
    public String toCascadeFormat(String valueText) {
        StringBuffer line = new StringBuffer();
        if (valueText != null) {
            // Pairs are split on ", ", exactly as getValue joins them, and each pair on ":",
            // keeping the second piece.
            String valueSplitTextList[] = valueText.split(", ");
            for (int i = 0; i < valueSplitTextList.length; i++) {
                String valueSplitText[] = valueSplitTextList[i].toString()
                        .split(":");
                if (valueSplitText != null && valueSplitText.length > 1) {
                    line.append(valueSplitText[1]).append(",");
                }
            }
        }
        return line.toString();
    }

    /**
     * One level of the cascade: it holds a link to the next level and, as its own selection
     * listener, reloads that level when its selection changes.
     */
    class CascadeSpinner extends Spinner implements
            AdapterView.OnItemSelectedListener {

        CascadeSpinner next;
        /**
         * Set on a touch down and kept through up and move events, so a focus gain caused by that
         * touch can open the dropdown once.
         */
        boolean touched = false;
        String columnName;
        /**
         * Position last passed to refreshChildren; the same position again is ignored unless
         * programmatic is set.
         */
        int lastPosition = -1;
        /**
         * While true, refreshChildren reloads the next level even for an unchanged position;
         * loadItems sets it around its own refresh and clears it afterwards.
         */
        boolean programmatic = true;

        public CascadeSpinner(Context ctx, String col_name) {
            super(ctx);
            columnName = col_name;
            setFocusableInTouchMode(true);
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touched = true;
                    } else {
                        if (touched
                                && (event.getAction() == MotionEvent.ACTION_UP || event
                                .getAction() == MotionEvent.ACTION_MOVE)) {
                            // Don't mark untouched yet
                        } else {
                            touched = false;
                        }
                    }
                    // Returning false leaves the event to the spinner's normal touch handling.
                    return false;
                }
            });

            setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // A view that is focusable in touch mode takes only focus on its first tap, so
                    // performClick opens the dropdown on that same tap.
                    if (hasFocus && v.isInTouchMode() && touched) {
                        performClick();
                    }

                    touched = false;

                    // The field-level listener sees a focus gain only on the last spinner; every
                    // other change is reported as a loss.
                    final FocusListener listener = focusListener;
                    if (listener != null) {
                        if (next == null && hasFocus) {
                            listener.onFocusChange(v, hasFocus);
                        } else {
                            listener.onFocusChange(v, false);
                        }
                    }

                }
            });
        }

        public CascadeSpinner getNext() {
            return next;
        }

        public String getColumnName() {
            return columnName;
        }

        public void refreshChildren(Context ctx, CascadeListData item,
                                    int position) {
            // Reloads the next spinner with the chosen item's version and ID as parent. A null
            // item passes a blank version, which disables the next spinner and clears everything
            // after it. The last spinner has no next, so the call only records the position.
            if (position != lastPosition || programmatic) {
                lastPosition = position;
                if (next != null) {
                    if (item != null) {
                        next.loadItems(ctx, item.getVersion(),
                                item.getItemId());
                    } else {
                        next.loadItems(NativeActivity.instance, null, -1);
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        public void loadItems(Context ctx, String version, int parentId) {
            SortableList<CascadeListData> itemList;

            if (StringUtil.isBlank(version)) {
                this.setEnabled(false);
                ArrayAdapter<CascadeListData> adapter = (ArrayAdapter<CascadeListData>) this
                        .getAdapter();
                if (adapter != null) {
                    adapter.clear();
                    this.setAdapter(adapter);
                }

                invalidate();

                programmatic = true;
                refreshChildren(ctx, null, -1);
                programmatic = false;
                return;
            }

            itemList = new SortableList<CascadeListData>();
            // The empty list created above is replaced here by the query result.
            itemList = (CascadeField.isRemoteSource(CascadeField.this)) ? CascadeListDraftData
                    .getChildrenByParent(version, parentId)
                    : (SortableList<CascadeListData>) ServiceManager
                    .getInstance()
                    .getPollingService()
                    .queryFiltered(CascadeListData.descriptor,
                            CascadeListData
                                    .buildWhereClause(version, parentId),
                            null);

            if (itemList.size() > 0) {
                // The placeholder at position 0 is what getValue and getDescription treat as no
                // selection.
                itemList.add(0, getNoneItem());

                this.setEnabled(true);

                ArrayAdapter<CascadeListData> adapter = new ArrayAdapter<CascadeListData>(
                        ctx, android.R.layout.simple_spinner_item, itemList);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.setAdapter(adapter);

                CascadeListData firstItem = adapter.getItem(0);

                // Forced so the next level reloads even when lastPosition is already 0, for
                // example when a parent change leaves this spinner at position 0 again.
                programmatic = true;
                refreshChildren(ctx, firstItem, 0);
            } else {
                setEnabled(false);

                ArrayAdapter<CascadeListData> adapter = (ArrayAdapter<CascadeListData>) this
                        .getAdapter();
                if (adapter != null) {
                    adapter.clear();
                    this.setAdapter(adapter);
                }

                programmatic = true;
                refreshChildren(ctx, null, -1);
            }

            // Cleared after the cascade, so a later selection at an unchanged position does not
            // reload the children.
            programmatic = false;

            invalidate();

        }

        public void setNext(CascadeSpinner newSpinner) {
            next = newSpinner;
        }

        @SuppressWarnings("unchecked")
        public void selectByValue(String value) {
            if (StringUtil.isBlank(value)) {
                return;
            }

            Adapter adapter = this.getAdapter();
            if (adapter == null) {
                return;
            }

            CascadeListData item;

            for (int i = 0; i < adapter.getCount(); i++) {
                item = (CascadeListData) adapter.getItem(i);
                if (value.equals(item.getDisplayValue())) {
                    setSelection(i);

                    refreshChildren(NativeActivity.instance, item, i);
                    break;
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapter, View parent,
                                   int position, long id) {
            // Selections coming from the spinner go through the lastPosition check, so a repeated
            // report of the same position does not reset the children.
            refreshChildren(
                    parent.getContext(),
                    (CascadeListData) adapter.getAdapter().getItem(position),
                    position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // When nothing is selected, every level below is cleared.
            refreshChildren(NativeActivity.instance, null, -1);
        }
    }

}
