/*
 * Builds a header strip with a logo pinned to the right and a row of image buttons laid out from
 * the left, with a thick divider after each button. init adds the logo first and then calls
 * setButtons, which keeps that first child and rebuilds everything after it. Buttons and dividers
 * take alternating ids counting up from 5004. Each view is positioned RIGHT_OF the id before it,
 * so the row forms one unbroken chain. Each HeaderAction supplies the icon, the background, the
 * enabled state and the click behaviour for one button.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brasatix.ffm.R;

import app.util.UiUtil;

import java.util.Collection;

@SuppressWarnings("deprecation")
public class HeaderBar extends RelativeLayout
{
  /**
   * Describes one button: setButtons skips an action that is disabled or has no icon, uses its
   * background when non-null, and forwards each tap to onClick.
   */
  public interface HeaderAction
  {
    public void onClick(View v);

    public boolean isEnabled();

    public Drawable getIcon();

    public Drawable getBackground();
  }

  public HeaderBar(Context context, Collection<HeaderAction> list)
  {
    super(context);
    init(context, list);
  }

  /**
   * Places a thick divider with the given id just to the right of the view whose id is relative,
   * centred vertically.
   */
  private void addDivider(Context context, int id, int relative)
  {
    ImageView divider = new ImageView(context);
    divider.setId(id);
    divider.setBackgroundResource(R.drawable.divider_thick);

    RelativeLayout.LayoutParams rel_divider = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rel_divider.addRule(RelativeLayout.CENTER_VERTICAL);
    rel_divider.addRule(RelativeLayout.RIGHT_OF, relative);
    addView(divider, rel_divider);
  }

  private void finishRow(int id)
  {
  }

  /**
   * The logo must be the first child added, because setButtons keeps child 0 and removes every
   * later child when it rebuilds the row.
   */
  public void init(Context context, Collection<HeaderAction> buttons)
  {
    setId(5001);
    setBackgroundResource(R.drawable.header_background);

    // Header logo
    ImageView headerLogo = new ImageView(context);
    headerLogo.setImageResource(R.drawable.header_logo);
    headerLogo.setPadding(0, 25, 0, 25);
    RelativeLayout.LayoutParams layout_logo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layout_logo.addRule(RelativeLayout.CENTER_VERTICAL);
    layout_logo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layout_logo.rightMargin = 10;
    addView(headerLogo, layout_logo);

    setButtons(buttons, false);
  }

  public void setButtons(Collection<HeaderAction> buttons, boolean forceShow)
  {
    // The bar is visible only when forceShow is true; otherwise it is GONE even though buttons are
    // still added.
    setVisibility(forceShow ? View.VISIBLE : View.GONE);

    if (getChildCount() > 1)
    {
      // Keeps child 0, the logo added by init, and removes the buttons and dividers of the
      // previous call so they are not stacked twice.
      removeViews(1, getChildCount() - 1);
    }

    int id = 5004;

    for (final HeaderBar.HeaderAction action : buttons)
    {
      // Skipped actions consume no id, so the RIGHT_OF chain between the remaining buttons stays
      // contiguous.
      if (action == null || !action.isEnabled() || action.getIcon() == null)
      {
        continue;
      }

      Drawable background = action.getBackground();

      ImageButton imgButton = new ImageButton(getContext());
      imgButton.setId(id);
      imgButton.setImageDrawable(action.getIcon());

      if (background != null)
      {
        imgButton.setBackgroundDrawable(background);
      }
      else
      {
        // Colour 0 is fully transparent, so a button without a supplied background shows only its
        // icon.
        imgButton.setBackgroundColor(0);
      }

      imgButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            action.onClick(view);
          }
        });

      LayoutParams rel_button = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

      if (UiUtil.isLandscape())
      {
        // give some more space to the buttons
        final int pad = Dimens.buttonMargin;
        rel_button.setMargins(pad, 0, pad, 0);
      }

      rel_button.addRule(RelativeLayout.CENTER_VERTICAL);
      // Only the first shown button has id 5004 and anchors to the left edge; a later button, for
      // example 5006, sits right of 5005, the divider that follows the previous button.
      if (id == 5004)
      {
        rel_button.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      }
      else
      {
        rel_button.addRule(RelativeLayout.RIGHT_OF, id - 1);
      }

      addView(imgButton, rel_button);

      // Arguments are evaluated left to right: with id 5004, ++id makes the divider id 5005, and
      // id - 1 then gives 5004, the button just added; the id++ below advances to 5006 for the
      // next button.
      addDivider(getContext(), ++id, id - 1);

      id++;
    }

    finishRow(id);
  }
}
