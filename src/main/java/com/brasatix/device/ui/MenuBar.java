/*
 * Builds a centered row of tab labels, one TextView per TabItem, each given an equal share of the
 * width through layout weight and separated by thin divider images. All tabs share one click
 * listener and one color state list, and each takes its id, label key and icon from its TabItem.
 * After a tab is chosen, updateItemStates restyles every tab from its TabItem state.
 * getFirstMenuId reports the first tab's id, or -1 when none was added.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.Logger;
import app.util.UiUtil;

import com.brasatix.ffm.R;

import java.util.Iterator;
import java.util.List;

/**
 * This class implements the menu bar, which holds the label tabs of a view.
 */
public class MenuBar extends LinearLayout {
    /**
     * Stays -1 until the first tab is added, so an error before that leaves it at -1.
     */
    int firstMenuId = -1;

    List<TabItem> items;

    public MenuBar(Context ctxt, List<TabItem> menuItems,
            OnClickListener onClickListener) {
        super(ctxt);
        this.items = menuItems;
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.menu_bar_background);
        setGravity(Gravity.CENTER);

        // create the colors for the menu items.
        ColorStateList cl = new ColorStateList(new int[][] { { 
                android.R.attr.state_focused }, { 
                android.R.attr.state_pressed }, {} },
                new int[] {
                        // when focused
                        AndroidColorManager.getInstance().getColor(
                                "menubar.item.focussed"),
                        // when pressed
                        AndroidColorManager.getInstance().getColor(
                                "menubar.item.pressed"),
                        // what it looks like by default
                        AndroidColorManager.getInstance().getColor(
                                "menubar.item.default") });

        try {
            if (items != null) {
                // Each tab gets weight 1/n of the width, so four tabs get 0.25 each. With an empty
                // list the float division yields Infinity rather than an exception, and the loop
                // adds nothing.
                float cellSize = (float) 1 / (float) menuItems.size();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT, cellSize);
                // iterate through the items and add a new label to the bar for
                // each one
                Iterator<TabItem> iter = menuItems.iterator();
                while (iter.hasNext()) {
                    TabItem app = iter.next();

                    // create the cell button.
                    TextView cellButton = new TextView(ctxt);
                    // The TabItem id becomes the view id, which updateItemStates uses to find the
                    // tab again.
                    cellButton.setId(app.getId());
                    cellButton.setGravity(Gravity.CENTER);
                    cellButton.setPadding(
                            0,
                            UiUtil.scaleIntToPixels(11),
                            0,
                            UiUtil.scaleIntToPixels(1));

                    // apply the font
                    AndroidFontManager.getInstance().applyToTextView(
                            cellButton, "menubar.item.default");
                    // Text comes from TextResources by the tab's current label key. The shared
                    // color list is matched in order, so focused wins over pressed, and the empty
                    // state set supplies the default for any other state.
                    cellButton.setText(TextResources.getInstance().getText(
                            app.getLabel()));
                    // apply text color state list
                    cellButton.setTextColor(cl);

                    // The icon is drawn above the text.
                    cellButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            app.getIcon(), 0, 0);

                    cellButton.setOnClickListener(onClickListener);
                    cellButton.setFocusable(true);
                    cellButton.setClickable(true);
                    // A single line with an end ellipsis keeps long labels inside their share of
                    // the width.
                    cellButton.setSingleLine();
                    cellButton.setEllipsize(TextUtils.TruncateAt.END);
                    addView(cellButton, lp);

                    // Dividers go only between tabs, so three tabs get two.
                    if (iter.hasNext()) {
                        // add the right edge image.
                        ImageView rightLabelEdge = new ImageView(ctxt);
                        // Dividers use the same top and bottom padding as the tabs so they line
                        // up.
                        rightLabelEdge.setPadding(
                                0,
                                UiUtil.scaleIntToPixels(11),
                                0,
                                UiUtil.scaleIntToPixels(1));
                        rightLabelEdge.setImageResource(R.drawable.divider_thin);
                        addView(rightLabelEdge);
                    }

                    if (firstMenuId == -1) {
                        firstMenuId = cellButton.getId();
                    }
                }
            }
        } catch (Exception ex) {
            // Logged with the throwable; tabs added before the failure stay in the bar.
            Logger.getLogger("UIInfo").errorWithThrowable(
                    "MenuBar",
                    "Error in creating menu bar...",
                    ex);
        }
    }

    /**
     * Restyles every tab after a selection. The tab whose id equals checkedId gets
     * setActive(!isUpdateNeeded): with false it uses its first label and icon, and with true its
     * alternate ones if the TabItem has them. All other tabs return to their first state. Label,
     * icon and font are then reloaded, with the active font for the chosen tab and the default
     * font for the rest.
     */
    public void updateItemStates(int checkedId, boolean isUpdateNeeded) {
        // don't need to do anything if we don't have our items.
        if (items == null) {
            // Nothing was built when the list was null.
            return;
        }

        // iterate through the items.
        Iterator<TabItem> iter = items.iterator();
        while (iter.hasNext()) {
            TabItem item = iter.next();
            // Looked up among this bar's views by the tab id; a tab whose view is not found is
            // skipped.
            TextView cellButton = (TextView) findViewById(item.getId());
            if (cellButton != null) {
                if (cellButton.getId() == checkedId) {
                    item.setActive(isUpdateNeeded == false);
                    cellButton.setText(TextResources.getInstance().getText(
                            item.getLabel()));
                    cellButton.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            item.getIcon(),
                            0,
                            0);
                    // apply the font
                    AndroidFontManager.getInstance().applyToTextView(
                            cellButton, "menubar.item.active");
                } else {
                    item.setActive(true);
                    cellButton.setText(TextResources.getInstance().getText(
                            item.getLabel()));
                    cellButton.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            item.getIcon(),
                            0,
                            0);
                    // apply the font
                    AndroidFontManager.getInstance().applyToTextView(
                            cellButton, "menubar.item.default");
                }
            }
        }
    }

    public int getFirstMenuId() {
        return this.firstMenuId;
    }
}
