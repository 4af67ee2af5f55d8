/*
 * Progress dialog that keeps a reference to its built-in progress bar and, whenever an
 * indeterminate dialog starts, hides that bar and shows it again.
 */
package com.brasatix.device.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarDialog extends ProgressDialog implements ConfirmDialog.Callback
{

	private ProgressBar progressBar;

	public ProgressBarDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Find the progress bar
		View view = findViewById(android.R.id.progress);

		// The reference stays null if the layout holds no ProgressBar under that id, and onStart
		// then does nothing extra.
		if (view instanceof ProgressBar)
		{
			progressBar = (ProgressBar) view;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Hide and show the indeterminate progress bar again
		if (isIndeterminate() && progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
}
