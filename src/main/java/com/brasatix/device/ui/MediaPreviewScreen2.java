/*
 * Replaces the activity's content with a full-screen, portrait-locked preview of a list of media
 * messages, with a header, a one-line name panel, an image panel and a bottom menu. The list and
 * current index sit in MediaUtils state that every button handler reads and changes, and showItem
 * redraws the layout for the current index. Close, back and deleting the last item each restore
 * the previous content view and the saved orientation. Notes edits and deletions are reported to
 * the listener.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collect.SortableList;
import app.forms.MultiMediaMessage;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import camera.MediaListener;
import com.brasatix.device.NativeActivity;

public class MediaPreviewScreen2 extends MediaUtils {
	
	public MediaPreviewScreen2(final String title, final Context context, SortableList<MultiMediaMessage> items, boolean editable, final MediaListener listener) {
		// replace entire screen with this list
		
		try {
			// The orientation is saved before portrait is forced so every exit path can restore
			// it.
			savedOrientation = NativeActivity.instance.getRequestedOrientation();
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			currentIndex = 0;
			// Only the reference is stored, so edits and deletions below change the caller's list.
			MediaUtils.items = items;

			// The current content is found by id 5000 before setContentView replaces it, and every
			// exit puts this view back.
			final View previousContent = NativeActivity.instance.findViewById(5000);
			
			final RelativeLayout layout = new RelativeLayout(context) {
				// Back reaches this handler because the layout is focusable in touch mode. It
				// restores the previous screen without the keyboard hiding that close does.
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						NativeActivity.instance.setContentView(previousContent);
						NativeActivity.instance.setRequestedOrientation(savedOrientation);
						return true;
					}
					
					return super.onKeyDown(keyCode, event);
				}
			};
			
			layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			layout.setFocusableInTouchMode(true);
			
			PageHeader header = new PageHeader(context, title, false);
			header.setFocusable(false);
			// The RelativeLayout rules below refer to ids 10, 11 and 13. The delete handler looks
			// up 13, 16 and 17 again.
			header.setId(10);
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layout.addView(header, headerParams);
			
			TextView namePanel = new TextView(context);
			namePanel.setBackgroundResource(android.R.drawable.title_bar);			
			namePanel.setId(11);
			namePanel.setGravity(Gravity.CENTER);
			namePanel.setFocusable(false);
			namePanel.setTextColor(AndroidColorManager.getInstance().getColor("media.preview.header.text"));
			AndroidFontManager.getInstance().applyToTextView(namePanel, "media.preview.header.text");
			namePanel.setShadowLayer(4, 0, 0, AndroidColorManager.getInstance().getColor("default.shadow"));
			namePanel.setMaxLines(1);

			RelativeLayout.LayoutParams namePanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			namePanelParams.addRule(RelativeLayout.BELOW, header.getId());
			layout.addView(namePanel, namePanelParams);
			
			LinearLayout menuPanel = new LinearLayout(context);
			menuPanel.setFocusable(false);
			menuPanel.setId(13);
			menuPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			menuPanel.setBackgroundResource(android.R.drawable.bottom_bar);
			menuPanel.setOrientation(LinearLayout.HORIZONTAL);
			menuPanel.setGravity(Gravity.CENTER_VERTICAL);
			
			
			final Button closeButton = MediaUtils.createButton(context, TextResources.getInstance().getText("media.preview.close"), previousContent);
			closeButton.setFocusableInTouchMode(true);
			closeButton.setId(14);
			
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides any keyboard left open by the notes editor before leaving.
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					NativeActivity.instance.setRequestedOrientation(savedOrientation);
					NativeActivity.instance.setContentView(previousContent);
				}
			});
			
			/*
			 * Edit Notes
			 */
			View editButton = MediaUtils.createButton(context, TextResources.getInstance().getText("media.preview.edit.notes"), previousContent);
			editButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final EditText text = new EditText(context);
					text.setMinLines(2);
					text.setMaxLines(3);
					text.setPrivateImeOptions("KC_IME_MULTILINE_HAS_NEXT_FOCUSABLE:true");
					// Notes are capped at 1000 characters and shown in 2 to 3 lines.
					text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
					text.setText(MediaUtils.items.get(currentIndex).getMediaNotes());
					
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MultiMediaMessage message = MediaUtils.items.get(currentIndex);
							message.setMediaNotes(text.getText().toString());
												
							if (listener != null) {
								listener.onMediaAdded(message); // set notes on parent
							}
							
							// Removing and re-adding at the same index puts the updated message
							// back at its place in the list.
							MediaUtils.items.remove(currentIndex);
							MediaUtils.items.add(currentIndex, message);
							
							dialog.dismiss();
							// Focus goes back to the close button once the dialog is gone.
							closeButton.requestFocus();
						}						
					};
					
					DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							closeButton.requestFocus();
						}						
					};
					
					ConfirmDialog confirmDialog = new ConfirmDialog("media.preview.edit.notes", null, "confirm.ok", "confirm.cancel", ok, cancel);
					confirmDialog.setCustomView(text);
					PageNavigator.getInstance().showDialog(confirmDialog);
				}
			});
			
			/*
			 * Delete
			 */
			View discardButton = MediaUtils.createButton(context, TextResources.getInstance().getText("media.preview.delete"), previousContent);
			discardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// once a picture is removed, a neighbouring picture is
					// shown; when no pictures are left the preview is closed
							
					InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					if (listener != null) {
						// The listener is told before removal so it still receives the removed
						// item.
						listener.onMediaRemoved(MediaUtils.items.get(currentIndex));
					}
					
					MediaUtils.items.remove(currentIndex);
					
					if (MediaUtils.items.size() == 0) {
						// no more items
						NativeActivity.instance.setRequestedOrientation(savedOrientation);
						NativeActivity.instance.setContentView(previousContent);
					} else {
						// After a delete the previous item is shown when there is one. Otherwise
						// index 0 stays and shows the item that moved into it. With three items,
						// deleting index 2 shows index 1, and deleting index 0 shows the former
						// second item.
						if (currentIndex - 1 >= 0) { 
							currentIndex--;					
							showItem(layout, currentIndex);
						} else if (MediaUtils.items.size() > currentIndex) {							
							showItem(layout, currentIndex);
						} 

						// With a single item left, the prev and next buttons are taken out of the
						// menu.
						if (MediaUtils.items.size() == 1) {
							LinearLayout ll = (LinearLayout) layout.findViewById(13);
							if (ll != null) {
								Button button = (Button) layout.findViewById(16);
								if (button != null) {
									ll.removeView(button);
								}
								
								button = (Button) layout.findViewById(17);
								if (button != null) {
									ll.removeView(button);
								}								
							}						
						}
					}
				}
			});
						
			menuPanel.addView(closeButton);
			menuPanel.addView(editButton);
			menuPanel.addView(discardButton);
			
			// Prev and next buttons exist only when there is more than one item.
			if (MediaUtils.items.size() > 1) {
				
				View prevButton = MediaUtils.createButton(context, "<", previousContent);
				prevButton.setId(16);
				// These sizes are in pixels.
				prevButton.setLayoutParams(new LinearLayout.LayoutParams(28, 45));
				prevButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (layout != null) {
							// Prev stops at the first item and next at the last, so the index
							// stays within the list.
							if (currentIndex > 0) {
								currentIndex--;
								showItem(layout, currentIndex);
							}
						} 
					}
				});

				View nextButton = MediaUtils.createButton(context, ">", previousContent);
				nextButton.setId(17);
				nextButton.setLayoutParams(new LinearLayout.LayoutParams(28, 45));
				nextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (layout != null && currentIndex < MediaUtils.items.size() - 1) {
							currentIndex++;
							showItem(layout, currentIndex);
						}

						v.requestFocus();
					}
				});
				
				// Prev goes before close, edit and delete, and next goes at position 4, after
				// them.
				menuPanel.addView(prevButton, 0);
				menuPanel.addView(nextButton, 4);
			}
			
			
			RelativeLayout.LayoutParams menuPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			menuPanelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(menuPanel, menuPanelParams);
	
			ImageView panel = new ImageView(context);
			panel.setFocusable(false);
			panel.setId(12);
			panel.setScaleType(ImageView.ScaleType.FIT_CENTER);
			RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			panelParams.addRule(RelativeLayout.BELOW, namePanel.getId());
			// The image panel fills the space between the name panel and the menu; both rules need
			// the ids set above.
			panelParams.addRule(RelativeLayout.ABOVE, menuPanel.getId());
			layout.addView(panel, panelParams);			
			
			// Shows the first item before the screen is displayed.
			MediaUtils.showItem(layout, currentIndex);
			
			// Touches on the layout go to a gesture detector driven by a SwipeListener for this
			// layout.
			final GestureDetector detector = new GestureDetector(context, new SwipeListener(layout));
			
			layout.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}			
			});

			NativeActivity.instance.setContentView(layout);
		} catch (Exception e) {
			e.printStackTrace();
			// If building fails, the saved orientation is restored so the screen is not left
			// locked to portrait.
			NativeActivity.instance.setRequestedOrientation(savedOrientation);
		}
	}
}
