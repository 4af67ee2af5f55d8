/*
 * Builds a centered, full-width row of Buttons, one per MenuButton in list order, on a transparent
 * background. Every button shares the click and focus listeners passed in, takes its id from its
 * MenuButton and its text from TextResources looked up by the button's label key. The id of the
 * first button added is kept in firstButtonId. Any exception during construction is logged, and
 * the buttons already added stay in the bar.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.Logger;
import app.util.UiUtil;

import com.brasatix.ffm.R;

import java.util.Iterator;
import java.util.List;

/**
 * This class implements the action bar, which holds the buttons for the
 * actions the user can perform.
 */
public class ActionBar extends LinearLayout {
    protected static final Logger log = Logger
            .getLogger("UIInfo");

    /**
     * Stays -1 when the list is null or empty; otherwise holds the id of the first button added.
     */
    int firstButtonId = -1;

    /**
     * The same list reference the constructor receives; the loop below walks it in order.
     */
    List<MenuButton> items;

    public ActionBar(Context ctxt, List<MenuButton> menuItems,
            OnClickListener onClickListener, OnFocusChangeListener focusLis) {
        super(ctxt);
        this.items = menuItems;
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);

        try {
            if (items != null) {
                float w = ctxt.getResources().getDimension(
                        R.dimen.clear_all_button_width);
                int h = (int) ctxt.getResources().getDimension(
                        R.dimen.clear_all_button_height);

                // Button width comes from the clear-all dimension. The cast to int applies to w
                // before the division, so a width of 301.5 px gives 301 / 3 = 100 px per button.
                // All buttons share this one LayoutParams instance.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) w / 3, h);
                // iterate through the items and add a new button to the bar for
                // each one
                Iterator<MenuButton> iter = menuItems.iterator();
                while (iter.hasNext()) {
                    MenuButton app = iter.next();

                    // create the cell button.
                    Button cellButton = new Button(ctxt);
                    // Ids come from the MenuButton, so the shared listeners can tell the buttons
                    // apart by view id.
                    cellButton.setId(app.getId());
                    cellButton.setGravity(Gravity.CENTER);
                    cellButton.setPadding(
                            0,
                            UiUtil.scaleIntToPixels(1),
                            0,
                            UiUtil.scaleIntToPixels(1));

                    // apply the font
                    AndroidFontManager.getInstance().applyToButton(cellButton,
                            "menubar.item.default");

                    // apply the text
                    cellButton.setText(TextResources.getInstance().getText(
                            app.getLabel()));

                    // apply the background image
                    cellButton.setBackgroundResource(R.drawable.round_corners);

                    cellButton.setOnClickListener(onClickListener);
                    cellButton.setFocusable(true);
                    cellButton.setClickable(true);

                    cellButton.setOnFocusChangeListener(focusLis);

                    addView(cellButton, lp);

                    if (firstButtonId == -1) {
                        firstButtonId = cellButton.getId();
                    }
                }
            }
        } catch (Exception ex) {
            // The error is only logged; buttons added before the failure remain in the bar.
            log.error("ActionBar", "Error in creating action bar..." + ex);
        }
    }
}
