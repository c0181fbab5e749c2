/*
 * Robolectric tests of the measure start screen. open plugs a synthesized analyzer reply into
 * ShadowAudioRecord and builds MeasureMainActivity. The connection check then runs on
 * AudioController's worker thread, so settle polls the progress view, sleeping and draining the
 * main looper until the result is on screen. Tests then check the connect button's text, hint
 * views, log lines and started activities. controller keeps the last activity's controller so a
 * test can pause and resume it.
 */
package com.torridor.ilucir.activity.measure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torridor.ilucir.R;
import com.torridor.ilucir.util.Utils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import stubs.Analyzer;

@RunWith(RobolectricTestRunner.class)
public class MeasureMainActivityTest {

	private ActivityController<MeasureMainActivity> controller;

	private MeasureMainActivity open(int... reply) throws InterruptedException {
		// Set before setup, because the check starts as the activity opens and reads from this
		// source.
		ShadowAudioRecord.setSource(new Analyzer(reply));
		controller = Robolectric.buildActivity(MeasureMainActivity.class).setup();
		return settle(controller.get());
	}

	// Waits until the connection check has shown its result.
	private static MeasureMainActivity settle(MeasureMainActivity activity) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds; each idle runs main-looper tasks, such
		// as results the worker posts back.
		for (int i = 0; i < 100 && activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return activity;
	}

	private static String button(MeasureMainActivity activity) {
		return ((Button) activity.findViewById(R.id.btnConnect)).getText().toString();
	}

	private static long logged(String message) {
		// Counts entries under the activity's simple name, the tag BaseActivity.Logger uses.
		return ShadowLog.getLogsForTag("MeasureMainActivity").stream().filter(log -> log.msg.equals(message)).count();
	}

	@Test
	public void opensWithThePoseImageForTheLocaleAndTheStoredThemeAndTextSize() throws Exception {
		// Columns are default locale, stored theme, stored text size, expected pose image and
		// expected background. A null theme removes the key, so the last case has none stored.
		Object[][] cases = {{Locale.JAPANESE, "pink", 20f, R.drawable.check_pose_ja, R.drawable.main_bg_pink},
				{Locale.FRENCH, "blue", 0f, R.drawable.check_pose, R.drawable.main_bg_blue},
				{Locale.ENGLISH, null, 0f, R.drawable.check_pose_en, R.drawable.main_bg}};
		for (Object[] c : cases) {
			Locale.setDefault((Locale) c[0]);
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(Utils.THEME, (String) c[1]).putFloat(Utils.TEXT_SIZE, (float) c[2]).commit();
			MeasureMainActivity activity = open();
			float size = ((TextView) activity.findViewById(R.id.txtDescription)).getTextSize();
			// A stored 0 counts as unset, and 16 is expected instead.
			assertEquals((float) c[2] == 0 ? 16 : (float) c[2], size, 0.01f);
			assertEquals(c[3], shadowOf(((ImageView) activity.findViewById(R.id.imgDes)).getDrawable()).getCreatedFromResId());
			assertEquals(c[4], shadowOf(activity.findViewById(R.id.llMain).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void tappingTheDescriptionShowsItInAPopup() throws Exception {
		MeasureMainActivity activity = open();
		activity.findViewById(R.id.txtDescription).performClick();
		assertEquals(activity.getString(R.string.measure_description), ((TextView) shadowOf(
				RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString());
	}

	@Test
	public void backButtonAndBackKeyCloseTheScreen() throws Exception {
		MeasureMainActivity activity = open();
		activity.findViewById(R.id.btnPre).performClick();
		assertTrue(activity.isFinishing());
		// A fresh activity, since the first one is already finishing.
		activity = open();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectedAnalyzerShowsStartThatOpensTheScan() throws Exception {
		MeasureMainActivity activity = open(0x5a);
		assertEquals("Start", button(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgDes).getVisibility());
		activity.findViewById(R.id.btnConnect).performClick();
		assertEquals(ScanActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void silenceShowsConnectAndTheHints() throws Exception {
		// With no bytes the Analyzer stays silent, so decode finds no start and reports an empty
		// list through onConnected, not onFailedSignal.
		MeasureMainActivity activity = open();
		assertEquals("Connect", button(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.switcher).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.imgDes).getVisibility());
	}

	@Test
	public void tappingConnectAfterPauseAndResumeChecksAgain() throws Exception {
		MeasureMainActivity activity = open();
		controller.pause().resume();
		// The click after pause and resume must start a new check that reads this new source.
		ShadowAudioRecord.setSource(new Analyzer(0x5a));
		activity.findViewById(R.id.btnConnect).performClick();
		assertEquals("Start", button(settle(activity)));
	}

	@Test
	public void garbledReplyOrFailedReadGoesToFailedSignal() throws Exception {
		// Bit 8 makes the stop cell loud, so decode fails and onFailedSignal is called.
		MeasureMainActivity activity = open(0x15a);
		assertEquals("Connect", button(activity));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// A negative read makes record skip decoding and report onFailedSignal with an
				// empty list.
				return -1;
			}
		});
		activity.findViewById(R.id.btnConnect).performClick();
		assertEquals("Connect", button(settle(activity)));
		// Two matches are expected: one for the garbled reply and one for the failed read.
		assertEquals(2, logged("signal failed..."));
	}

	@Test
	public void twoBytesInARowDecodeInOrder() throws Exception {
		// The second frame starts exactly where decode's skip of 1000 samples lands.
		assertEquals("Start", button(open(0x12, 0x5a)));
		assertEquals(1, logged("Decoded Value : [12, 5a]"));
	}
}
