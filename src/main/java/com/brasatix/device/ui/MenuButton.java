package com.brasatix.device.ui;

/**
 * This class is used to define a button of an action bar.
 */
public class MenuButton {
    private int id;
    /**
     * labelIndex never changes here, so getLabel always returns the first label. The second slot
     * and the icons are not read.
     */
    private int labelIndex = 0;
    private String[] labels = new String[2];
    private int[] icons = new int[2];

    /**
     * Creates an instance of MenuButton
     * 
     * @param id
     *            The id for this button.
     * @param label
     *            The label id for the button.
     * @param icon
     *            The icon resource id for the button.
     */
    public MenuButton(int id, String label, int icon) {
        this.id = id;
        this.labels[0] = label;
        this.labels[1] = "";
        this.icons[0] = icon;
        this.icons[1] = -1;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.labels[this.labelIndex];
    }
}
