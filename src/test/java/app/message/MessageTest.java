/*
 * Exercises the messages list and details screens: filters, swipe and menu deletion, Clear All,
 * viewed marks and text-to-speech. openList gets from home to the list with both synced messages
 * shown. The stored and reported helpers read the app's database and the MDM1016 reports the
 * bridge logged. row, tap and touch act on list items the way a user would. Deletions and views
 * are checked on the screen, then in the server's log, and finally in the database once the report
 * has gone out.
 */
package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.di.ServiceManager;
import app.speech.TtsController;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageTest extends AppTestBase {

	/** From home: the Messages tile, then the two messages the stand-in synced. */
	private MessageListController openList() throws Exception {
		loginToHome();
		waitFor("messages tile", () -> visibleTexts().contains("2 Messages"));
		click("2 Messages");
		waitForScreen(MessageListController.class);
		waitFor("rows", () -> visibleTexts().contains("Welcome") && visibleTexts().contains("Road works"));
		return (MessageListController) topController();
	}

	private Message stored(int id) {
		// Looks the message up in the app's database by its numeric id; the result is null once
		// the message is gone.
		return (Message) ServiceManager.getInstance().getPollingService().findByKey(Message.TYPE, Integer.valueOf(id));
	}

	/** The ids the app reported in MDM1016 under the given attribute (V viewed, D deleted), as the stand-in logged them. */
	private String reported(String attr) {
		StringBuilder ids = new StringBuilder();
		NodeList msgs = bridge.getStore().getElementsByTagName("MSG");
		// Each MSG element adds its attribute and a space; an element without the attribute adds
		// only the space, since DOM getAttribute gives an empty string. Callers test with
		// contains, so an id matches anywhere in the joined text.
		for (int i = 0; i < msgs.getLength(); i++) {
			ids.append(((Element) msgs.item(i)).getAttribute(attr)).append(' ');
		}
		return ids.toString();
	}

	private View row(String label) {
		ListView list = ((MessageListController) topController()).listView;
		// Searches only the list's current child views, comparing the text of each child's view
		// with that id to the label; a row that is not among the laid-out children is not found
		// and the call fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(4);
			if (title != null && label.contentEquals(title.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** A tap on the list item showing the label, as its list reports it. */
	private void tap(String label) {
		View view = findByText(activity.getWindow().getDecorView(), label);
		// Climbs from the text view to the list's direct child, which is the view an AdapterView
		// knows a position for.
		while (!(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		// Runs whatever the click posted to the main looper, so the caller sees its effect.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}


	private static void touch(ListView list, int action, float x, float y, long down) {
		// Every event of one gesture carries the same down time, which ties the move and the up to
		// the down; the event is recycled after dispatch because obtain takes it from a shared
		// pool.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void filtersShowAllUnreadReadAndToday() throws Exception {
		openList();
		// Opening Road works marks it viewed, so afterwards Unread shows only Welcome and Read
		// shows only Road works.
		tap("Road works");
		waitForScreen(MessageDetailsController.class);
		PageNavigator.getInstance().back();
		waitForScreen(MessageListController.class);
		click("Unread");
		waitFor("unread only", () -> visibleTexts().contains("Welcome") && !visibleTexts().contains("Road works"));
		click("Read");
		waitFor("read only", () -> visibleTexts().contains("Road works") && !visibleTexts().contains("Welcome"));
		// both were sent on 1 Jan 2025
		click("Today");
		// Neither message is from today, so the Today filter shows its empty text.
		waitFor("none today", () -> visibleTexts().contains("No messages today"));
		click("All");
		waitFor("all", () -> visibleTexts().contains("Road works") && visibleTexts().contains("Welcome"));
	}

	@Test
	public void swipeShowsDeleteWhichDeletesAndReports() throws Exception {
		MessageListController list = openList();
		waitFor("laid out", () -> row("Welcome").getHeight() > 0);
		View welcome = row("Welcome");
		// The gesture runs at the vertical middle of the Welcome row.
		float y = welcome.getTop() + welcome.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// a right-to-left swipe over the row, then the list's own click
		float right = list.listView.getWidth() - 10;
		// Starting 10 px inside the list's right edge, the finger moves 200 px left and lifts
		// there.
		touch(list.listView, MotionEvent.ACTION_DOWN, right, y, down);
		touch(list.listView, MotionEvent.ACTION_MOVE, right - 200, y, down);
		touch(list.listView, MotionEvent.ACTION_UP, right - 200, y, down);
		waitFor("delete button", () -> row("Welcome").findViewById(12).getVisibility() == View.VISIBLE);
		// The swipe must not have opened the message, so the list is still on top.
		assertTrue(topController() instanceof MessageListController);
		row("Welcome").findViewById(12).performClick();
		waitFor("row gone", () -> !visibleTexts().contains("Welcome") && visibleTexts().contains("Road works"));
		// the deletion is reported to the server, then the row is removed
		waitFor("deletion reported", () -> reported("D").contains("3001"));
		// The row leaves the database only after the server has logged the D report.
		waitFor("row removed", () -> stored(3001) == null);
		assertFalse(stored(3002) == null);
	}

	@Test
	public void clearAllDeletesEveryMessage() throws Exception {
		openList();
		click("Clear All");
		// Waits until the confirmation dialog is both created and showing before Yes is clicked.
		waitFor("confirm", () -> PageNavigator.getInstance().dialog != null && PageNavigator.getInstance().dialog.isShowing());
		click("Yes");
		waitFor("list empty", () -> !visibleTexts().contains("Welcome") && !visibleTexts().contains("Road works"));
		waitFor("both reported", () -> reported("D").contains("3001") && reported("D").contains("3002"));
	}

	@Test
	public void detailsMarkViewedReportAndReadAloud() throws Exception {
		// Cleared before the details open; the test then expects the screen to start the voice
		// data check.
		TtsController.dataVerified = false;
		openList();
		assertFalse(stored(3001).getBoolean("IS_VIEWED"));
		tap("Welcome");
		waitForScreen(MessageDetailsController.class);
		assertTrue(stored(3001).getBoolean("IS_VIEWED"));
		waitFor("viewed reported", () -> reported("V").contains("3001"));
		// the screen's voice data check answers through NativeActivity.onActivityResult, then the engine binds
		Intent check = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// Answering the check with a pass is what lets the screen create the engine, and onInit
		// then reports it ready.
		Shadows.shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		waitFor("engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		click("Read Aloud");
		waitFor("spoken", () -> Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()
				.contains("Message is Your jobs for today are on the job list."));
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The sender line is spoken as well as the body.
		assertTrue(Shadows.shadowOf(engine).getSpokenTextList().contains("From Dispatch"));
		// the engine here finishes at once: the end marker's completion puts the speech button back
		waitFor("speech done", () -> visibleTexts().contains("Read Aloud"));
		// an engine still speaking (no completion reported) leaves Stop, which ends the speech
		engine.setOnUtteranceProgressListener(null);
		click("Read Aloud");
		waitFor("stop button", () -> visibleTexts().contains("Stop"));
		click("Stop");
		// Stop shuts the engine down.
		assertTrue(Shadows.shadowOf(engine).isShutdown());
		waitFor("speech button back", () -> visibleTexts().contains("Read Aloud") && !visibleTexts().contains("Stop"));
	}

	@Test
	public void deleteWithoutTouchscreen() throws Exception {
		// Without a touchscreen the home screen lists plain tiles, so Messages has no count and is
		// opened as a list item; deletion goes through the details screen's Delete and its Yes.
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, false);
		loginToHome();
		waitFor("numbered home", () -> visibleTexts().contains("Messages"));
		tap("Messages");
		waitForScreen(MessageListController.class);
		waitFor("rows", () -> visibleTexts().contains("Welcome"));
		tap("Welcome");
		waitForScreen(MessageDetailsController.class);
		click("Delete");
		click("Yes");
		waitForScreen(MessageListController.class);
		waitFor("row gone", () -> visibleTexts().contains("Road works") && !visibleTexts().contains("Welcome"));
		waitFor("deletion reported", () -> reported("D").contains("3001"));
	}
}
