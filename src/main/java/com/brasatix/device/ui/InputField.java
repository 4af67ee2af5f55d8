package com.brasatix.device.ui;

import android.view.View;

import app.collect.SortableList;
import app.resources.AndroidColorManager;

/** Base class for form input fields with a label and a value. */
public abstract class InputField implements IdentifiedValue
{
    /** Text color */
    protected final static int textColor = AndroidColorManager.getInstance().getColor("inputfield.text");

    /** Field label color */
    protected final static int labelColor = AndroidColorManager.getInstance().getColor("inputfield.label");

    /** Label shadow color */
    protected final static int labelShadowColor = AndroidColorManager.getInstance().getColor("inputfield.label.shadow");

    /** Hidden tag for non focusable fields */
    public static String nonFocusableTag = "NON_FOCUSABLE_TAG";

    /** To identify the field */
    protected int id;

    /** Whether the field is mandatory for form validation */
    protected boolean mandatory = false;

    /** Name of the field */
    protected String label;

    /** UI Elements (label & value) */
    protected SortableList<View> views = null;

    /** Components onBlur action */
    protected FocusListener focusListener;

    /** Store flag to know if this field was modified (i.e. user may have added / removed media). */
    public boolean modified = false;

    /** Non focusable field */
    public boolean nonFocusable = false;

    /**
     * @param id field id
     * @param label field name
     */
    public InputField(int id, String label)
    {
        this.id = id;
        this.label = label;
        views = new SortableList<View>();
    }

    /**
     * Creates the basic view {label, value} and sets the listeners
     */
    public abstract void createView();

    /**
     * Clears the current field; does nothing by default
     */
    public void clear()
    {
    }

    /**
     * Updates {@link #mandatory} and, when set, marks the label as mandatory
     *
     * @param mandatory set or unset
     */
    public void setMandatory(boolean mandatory)
    {
        // Assigns the flag and tests it in one step. Clearing the flag leaves the " (*):" label in
        // place, and setting it twice appends the marker twice.
        if ((this.mandatory = mandatory))
        {
            setLabelText(label + " (*):");
        }
    }

    /**
     * isChecked() reports whether the field is mandatory.
     */
    @Override
    public boolean isChecked()
    {
        return mandatory;
    }

    /**
     * Sets the label for the current field
     *
     * @param label label text
     */
    public abstract void setLabelText(String label);

    /**
     * Set the value for the current field
     *
     * @param value value text
     */
    public abstract void setValueText(String value);

    /**
     * Returns the value for the current field
     *
     * @return value as a string
     */
    @Override
    public abstract String getValue();

    public String getHint()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return label;
    }

    @Override
    public String getDescription()
    {
        // The description is the current value, so subclasses set it through getValue().
        return getValue();
    }

    public String getTooltip()
    {
        return null;
    }

    /**
     * Returns the id for the current field
     *
     * @return field id
     */
    @Override
    public int getId()
    {
        return id;
    }

    /**
     * @return a {@link SortableList} of the UI elements used by this field
     */
    public SortableList<View> getViews()
    {
        return views;
    }

    /** Focus handler interface */
    public interface FocusListener
    {
        public void onFocusChange(View view, boolean hasFocus);
    }

    /**
     * Associates event listener to views
     *
     * @param focusListener focus handler
     */
    public void setFocusListener(FocusListener focusListener)
    {
        this.focusListener = focusListener;
    }

    /**
     * A null Boolean throws when unboxed here.
     */
    public void setNonFocusable(Boolean nonFocusable)
    {
        this.nonFocusable = nonFocusable;
    }
}
