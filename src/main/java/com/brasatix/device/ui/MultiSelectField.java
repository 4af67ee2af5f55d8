/*
 * Shows a form field as an optional label plus a dropdown-styled button that opens a multi-choice
 * dialog over options parsed from the field's FIELD_OPTIONS string. The selected array runs
 * parallel to options by index: the dialog writes it, OK refreshes the button text with a count,
 * getValue joins the chosen options with commas, and setValueText marks options from such a
 * string. A shared touching flag lets the touch and focus listeners turn the first tap, which in
 * touch mode only gives focus, into a click.
 */
package com.brasatix.device.ui;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.collect.SortableList;
import app.forms.FormField;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.StringUtil;

import java.util.AbstractCollection;
import java.util.StringTokenizer;

public class MultiSelectField extends InputField implements OnClickListener
{
	private TextView labelView = null;

	/**
	 * Order here defines the indices used by selected and by the dialog's item list.
	 */
	SortableList<String> options;

	boolean[] selected;
	private Button dropdownButton;
	boolean touching;

	public MultiSelectField(Context context, FormField field)
	{
		super(field.getInt("ID"), field.getString("NAME"));

		if (label != null && !label.equals(""))
		{
			labelView = new TextView(context);
			labelView.setId(1);
			labelView.setPadding(2, 0, 0, 0);
			labelView.setGravity(Gravity.CENTER_VERTICAL);
			labelView.setHorizontallyScrolling(false);
			AndroidFontManager.getInstance().applyToTextView(labelView, "inputfield.label");
			labelView.setTextColor(labelColor);
			labelView.setText(label + ":");
			labelView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));
			views.add(labelView);
		}

		String optionString = field.getString("FIELD_OPTIONS");
		AbstractCollection<String> optionTokens = StringUtil.splitByChar(optionString, '\u007f');

		options = new SortableList<String>();

		for (String next : optionTokens)
		{
			if (!StringUtil.isEmpty(next))
			{
				options.add(next);
			}
		}

		// Sized after filtering so selected[i] always matches options.get(i); every entry starts
		// false.
		selected = new boolean[options.size()];

		dropdownButton = new Button(context);
		dropdownButton.setBackgroundResource(android.R.drawable.btn_dropdown);
		dropdownButton.setOnClickListener(this);
		// Being focusable in touch mode makes the first tap give focus instead of clicking, which
		// the two listeners below make up for.
		dropdownButton.setFocusableInTouchMode(true);
		dropdownButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motion)
			{
				// touching stays true through DOWN, MOVE and UP; any other action, or an UP or
				// MOVE with no DOWN before it, clears it. Returning false leaves normal button
				// handling intact.
				if (motion.getAction() == MotionEvent.ACTION_DOWN)
				{
					touching = true;
				}
				else if (!touching || motion.getAction() != MotionEvent.ACTION_UP && motion.getAction() != MotionEvent.ACTION_MOVE)
				{
					touching = false;
				}
				return false;
			}

		});

		dropdownButton.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// The dialog opens only when focus came from a tap; the flag is reset on every
				// focus change, so focus arriving by keys or by createView does not open it.
				if (hasFocus && view.isInTouchMode() && touching)
				{
					dropdownButton.performClick();
				}

				touching = false;

				if (focusListener != null)
				{
					focusListener.onFocusChange(view, hasFocus);
				}
			}
		});

		views.add(dropdownButton);
	}

	/**
	 * Counts the true entries: 3 selected gives "3 " plus the item-selected text, and 0 gives the
	 * no-item text.
	 */
	private void updateButtonText()
	{
		String nosel = TextResources.getInstance().getText("forms.multiselect.no.item.selected");
		String selText;

		int numSel = 0;

		for (boolean next : selected)
		{
			if (next)
			{
				numSel++;
			}
		}

		if (numSel > 0)
		{
			selText = numSel + " " + TextResources.getInstance().getText("forms.multiselect.item.selected");
		}
		else
		{
			selText = nosel;
		}

		dropdownButton.setText(selText);
	}

	@Override
	public String getValue()
	{
		// For options [A, B, C] with A and C selected this builds "A,C," and returns "A,C"; with
		// nothing selected it returns "".
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < selected.length; i++)
		{
			if (selected[i])
			{
				buf.append(options.get(i));
				buf.append(",");
			}
		}

		String ret = buf.toString();

		// Remove trailing comma
		if (ret.endsWith(","))
		{
			ret = ret.substring(0, ret.length() - 1);
		}

		return ret;
	}

	@Override
	public void createView()
	{
		dropdownButton.requestFocus();
	}

	@Override
	public void onClick(View v)
	{
		// The dialog's checkbox listener writes straight into selected. The dialog cannot be
		// cancelled, and the button text changes only when OK is pressed.
		Builder builder = new Builder(v.getContext());
		builder.setTitle(label);
		String[] availOptionArr = new String[options.size()];
		options.toArray(availOptionArr);
		builder.setMultiChoiceItems(availOptionArr, selected, new DialogInterface.OnMultiChoiceClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which, boolean status)
			{
				selected[which] = status;
			}
		});
		builder.setCancelable(false);
		builder.setPositiveButton(TextResources.getInstance().getText("confirm.ok"), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface p1, int p2)
			{
				updateButtonText();
			}

		});
		builder.show();
	}

	@Override
	public void setLabelText(String text)
	{
		if (text != null)
		{
			if (labelView != null)
			{
				labelView.setText(text);
			}
			this.label = text;
		}
	}

	@Override
	public void setValueText(String value)
	{
		// StringTokenizer skips empty tokens, and names not in options are ignored: "A,,Z" with
		// options [A, B] sets only selected[0]. Entries are only set to true, never cleared here.
		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		String optionValue;
		int index;

		while (tokenizer.hasMoreTokens())
		{
			optionValue = tokenizer.nextToken();

			index = options.indexOf(optionValue);

			if (index > -1)
			{
				selected[index] = true;
			}
		}

		updateButtonText();
	}
}
