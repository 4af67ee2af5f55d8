/*
 * Variant of the header bar that puts the logo on the left and collects the buttons into a
 * horizontal LinearLayout pinned to the right edge. It overrides both init and setButtons, so the
 * RIGHT_OF chain and the dividers of the parent class are not used. The logo is added before
 * setButtons runs, so the rebuild that keeps child 0 keeps the logo and replaces the button row.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brasatix.ffm.R;

import java.util.Collection;

@SuppressWarnings("deprecation")
public class HeaderBarLinear extends HeaderBar
{

  public HeaderBarLinear(Context context, Collection<HeaderAction> list)
  {
    super(context, list);
    init(context, list);
  }

  @Override
  public void init(Context context, Collection<HeaderAction> buttons)
  {
    setId(5001);
    setBackgroundResource(R.drawable.header_background);

    // Header logo
    ImageView headerLogo = new ImageView(context);
    // The logo is fixed to a height of 30 and placed against the left edge with a margin of 5,
    // leaving the right side free for the button row.
    RelativeLayout.LayoutParams layout_logo = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 30);
    layout_logo.addRule(RelativeLayout.CENTER_VERTICAL);
    headerLogo.setImageResource(R.drawable.header_logo);
    layout_logo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layout_logo.leftMargin = 5;
    addView(headerLogo, layout_logo);

    setButtons(buttons, false);
  }

  @Override
  public void setButtons(Collection<HeaderAction> buttons, boolean forceShow)
  {
    // As in the parent class, the bar stays GONE unless forceShow is true.
    setVisibility(forceShow ? View.VISIBLE : View.GONE);

    if (getChildCount() > 1)
    {
      // Removes the previously added LinearLayout, which is the only child after the logo, so the
      // logo at index 0 survives each rebuild.
      removeViews(1, getChildCount() - 1);
    }
    LinearLayout ll = new LinearLayout(getContext());

    for (final HeaderBar.HeaderAction action : buttons)
    {
      if (action == null || !action.isEnabled() || action.getIcon() == null)
      {
        continue;
      }

      action.getBackground();

      ImageButton imgButton = new ImageButton(getContext());
      // Every button gets the same id 5004; inside a LinearLayout the order comes from insertion,
      // so no layout rule depends on distinct ids.
      imgButton.setId(5004);
      imgButton.setImageDrawable(action.getIcon());
      imgButton.setBackgroundResource(R.drawable.app_bar_background);

      imgButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            action.onClick(view);
          }
        });

      // Each button is a fixed 25 by 25 cell with the shared app-bar background, regardless of the
      // action's own background.
      LinearLayout.LayoutParams rel_button = new LinearLayout.LayoutParams(25, 25);
      ll.setGravity(Gravity.CENTER);

      ll.addView(imgButton, rel_button);

    }

    // The row is added even when every action was skipped, so the bar then holds the logo and an
    // empty layout at the right edge.
    RelativeLayout.LayoutParams rel_linearHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    rel_linearHeader.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rel_linearHeader.addRule(RelativeLayout.CENTER_VERTICAL);
    addView(ll, rel_linearHeader);
  }
}
