/*
 * Builds a sound-picker settings page with one radio button per sound name. The names come from a
 * string-array resource, with "None" inserted at position 1. createView loads the names, adds one
 * button per name through addSoundButtons, wraps the group in a scroll view and then calls
 * restoreSelection. Each button's view id equals its index in the sounds list, and both the click
 * listener and restoreSelection map between button and name through that index. A click stores the
 * chosen name under "selected.sound", and restoreSelection reads it back.
 */
package app.controller;

import app.util.Logger;
import app.util.UserSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.di.ServiceManager;
import app.resources.TextResources;

public class SoundsSettingsController extends BaseViewController {
    private static final Logger log3 = Logger.getLogger("UIInfo");
    private String selectedSound;
    RadioGroup radioGroup;
    ScrollView scrollView;
    private List<String> sounds;
    private final String muteLabel = "Mute";
    private final String defaultLabel = "Default";
    private String soundUriPrefix;
    OnClickListener clickListener;

    public SoundsSettingsController() {
        super("SoundsViewController");
        soundUriPrefix = "android.resource://" + NativeActivity.instance.getPackageName() + "/raw/";
        
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked id doubles as the index into sounds, because addSoundButtons gives
                // each button its list position as id. The bound check keeps any larger id from
                // reaching sounds.get.
                if (radioGroup.getCheckedRadioButtonId() < sounds.size()) {
                    selectedSound = sounds.get(radioGroup.getCheckedRadioButtonId());
                    // Persists the name rather than the index, so a stored choice still resolves
                    // after entries are inserted or reordered.
                    UserSettings.setString("selected.sound", sounds.get(radioGroup.getCheckedRadioButtonId()));
                    // Plays the chosen sound (-1) once it has been stored, so the user hears the
                    // new choice.
                    ServiceManager.getInstance().getStateProvider().beep(-1);
                    log3.debug("SoundViewController", "sound selected : " + selectedSound);
                }
            }
        };
    }

    
    public void addSoundButtons(List<String> sounds, Context ctx) {
        LayoutParams radioGroupParams;
        
        // Button i gets id i, which is what lets the shared click listener turn the checked id
        // straight back into a list index.
        for (int i = 0; i < sounds.size(); i++) {
            
            RadioButton rb = new RadioButton(ctx);
            rb.setText(sounds.get(i).toString());
            rb.setId(i);
            // Turns off the platform click sound for this button, so the beep from the listener is
            // the only sound heard.
            rb.setSoundEffectsEnabled(false);
            rb.setTextColor(Color.BLACK);
            rb.setOnClickListener(clickListener);
            
            rb.setBackground(NativeActivity.instance.getDrawable(R.drawable.divider_simple));
            // On touch devices each row takes its content height. Otherwise each row gets a fixed
            // height of 40 pixels.
            if (NativeActivity.instance.hasTouchscreen()) {
                radioGroupParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
            	radioGroupParams = new LayoutParams(LayoutParams.MATCH_PARENT, 40);
            }
            radioGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            radioGroupParams.setMargins(10, 0, 0, 0);
            radioGroup.addView(rb, radioGroupParams);
        }
    }
    
    public void restoreSelection() {
        //default list item selection will be first item always
        selectedSound = UserSettings.getStringOrDefault("selected.sound", sounds.get(0));
        if (!sounds.contains(selectedSound)) {
            selectedSound = sounds.get(0);
        }
        ((RadioButton) radioGroup.getChildAt(sounds.indexOf(selectedSound))).setChecked(true);
        ((RadioButton) radioGroup.getChildAt(sounds.indexOf(selectedSound))).requestFocus();
        // Brings the selected row into view when it lies outside the visible area of the scroll
        // view.
        scrollToView(scrollView, radioGroup.getChildAt(sounds.indexOf(selectedSound)));
        scrollView.smoothScrollTo(0, sounds.indexOf(selectedSound));
    }
    
    public List<String> loadSounds() {
        String[] soundsArray = NativeActivity.instance.getResources().getStringArray(R.array.sounds);
        // Arrays.asList returns a fixed-size list, which is why createView copies the result into
        // an ArrayList before inserting into it.
        List<String> soundsList = Arrays.asList(soundsArray);
        return soundsList;
    }
    
    public void scrollToView(final ScrollView scrollView, final View view) {
        view.requestFocus();
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        // getLocalVisibleRect returns false when no part of the view is visible. The scroll is
        // then posted to the handler so it runs after the pending layout pass, once view.getTop()
        // holds a laid-out value.
        if (!view.getLocalVisibleRect(rect)) {
            new Handler().post(new Runnable() {
                public void run() {
                    scrollView.smoothScrollTo(0, view.getTop());
                }
            });
        }

    }
    
    
    @Override
    public View createView(Context ctx) {
    	LinearLayout scrollViewParent;
    	
        sounds = new ArrayList<String>();
        sounds.addAll(loadSounds());
        
        // Inserting at 1 keeps the resource's first entry at index 0 as the default and shifts
        // every later entry up by one. Example: for a resource array [A, B], the list becomes [A,
        // None, B]. The resource array needs at least one element, or add(1, ...) throws.
        sounds.add(1, "None");
        
        scrollViewParent = new LinearLayout(ctx);
        scrollViewParent.setOrientation(LinearLayout.VERTICAL);
        
        PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("settings.sounds.title"), true);
        scrollViewParent.addView(header);
        
        radioGroup = new RadioGroup(ctx);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        addSoundButtons(sounds, ctx);
        
        scrollView = new ScrollView(ctx);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.addView(radioGroup);
        scrollViewParent.addView(scrollView);
        // Runs only after addSoundButtons has filled radioGroup, because it looks up children by
        // index.
        restoreSelection();
        return new FooterLayout(ctx, scrollViewParent, null, null, -2);
    }
}
