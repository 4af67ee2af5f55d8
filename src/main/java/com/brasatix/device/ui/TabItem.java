package com.brasatix.device.ui;

/**
 * This class is used to define a menu bar tab.
 */
public class TabItem {
    /**
     * This is the view id given to the tab's TextView, and it is used to find the tab again.
     */
    private int id;
    private int key;
    private int stateIndex = 0;
    private boolean hasAlternate;
    private String[] labels = new String[2];
    private int[] icons = new int[2];

    /**
     * Creates an instance of TabItem
     * 
     * @param key
     *            The key for this tab.
     * @param id
     *            An id used by Android for this tab.
     * @param label
     *            The label id for the tab.
     * @param icon
     *            The icon id for this tab.
     */
    public TabItem(int key, int id, String label, int icon) {
        this.key = key;
        this.id = id;
        this.labels[0] = label;
        this.labels[1] = "";
        this.icons[0] = icon;
        this.icons[1] = -1;
        // Without an alternate, setActive always keeps index 0, so the empty label and the -1 icon
        // are never shown.
        this.hasAlternate = false;
    }

    /**
     * Creates an instance of TabItem
     * 
     * @param key
     *            The key for this tab.
     * @param id
     *            An id used by Android for this tab.
     * @param label
     *            The initial label id for the tab.
     * @param icon
     *            The initial icon id for this tab.
     * @param label2
     *            The alternate label id for the tab.
     * @param icon2
     *            The alternate icon id for this tab.
     */
    public TabItem(int key, int id, String label, int icon,
            String label2, int icon2) {
        this.key = key;
        this.id = id;
        this.labels[0] = label;
        this.labels[1] = label2;
        this.icons[0] = icon;
        this.icons[1] = icon2;
        this.hasAlternate = true;
    }

    public int getIcon() {
        return this.icons[this.stateIndex];
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.labels[this.stateIndex];
    }

    public int getKey() {
        return this.key;
    }

    /**
     * true selects the primary label and icon. false selects the alternate, but only when one
     * exists.
     */
    public void setActive(boolean state) {
        // if it doesn't have an alternate state, then just keep with default.
        this.stateIndex = !this.hasAlternate || state ? 0 : 1;
    }
}
