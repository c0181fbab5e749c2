/*
 * Runs a screen that checks a connection through AudioController and then either lets the user go
 * on to ScanActivity or retry. onCreate builds the views and the controller, registers this
 * activity as its result listener and starts a check. The callbacks set isSuccessConnect, and
 * checked turns it into UI state: on success a start button and pose image, on failure a connect
 * button and a looping hint animation. The animation comes from an ImageThread that posts image
 * changes to mHandler while the shared volatile running flag is set, and stopAnimation joins that
 * thread. The controller is released and nulled in onPause and rebuilt in onResume.
 */
package com.torridor.ilucir.activity.measure;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torridor.ilucir.R;
import com.torridor.ilucir.activity.BaseActivity;
import com.torridor.ilucir.interfaces.AudioController;
import com.torridor.ilucir.util.Utils;

import java.util.List;
import java.util.Locale;

public class MeasureMainActivity extends BaseActivity implements View.OnClickListener, AudioController.OnResultListener {

	/**
	 * Null between onPause and the next onResume. checkAnalyzer and onPause dereference it without
	 * a check, so they rely on that lifecycle order.
	 */
	private AudioController controller;
	/**
	 * Milliseconds each hint image stays before the next is posted. It also bounds how long
	 * stopAnimation can block in join.
	 */
	private final static int duration = 1000;

	private ImageSwitcher switcher;
	private ProgressBar progress;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	/**
	 * Created while the activity is being constructed, so posted Runnables run on that thread's
	 * looper and not on the worker thread.
	 */
	private Handler mHandler = new Handler();
	private ImageThread thread;

	/**
	 * Volatile so the worker sees writes that startAnimation and stopAnimation make from another
	 * thread.
	 */
	private volatile boolean running;

	// Cycles the connection hint images on the switcher until running is cleared
	class ImageThread extends Thread{
		/**
		 * All four arrays list the hints in the same order, so one index is valid for each of
		 * them. imageId.length (2) sets the cycle length.
		 */
		final int[] imageId = {R.drawable.check_connection, R.drawable.check_volume};
		final int[] imageIdJP = {R.drawable.check_connection_ja, R.drawable.check_volume_ja};
		final int[] imageIdUS = {R.drawable.check_connection_en, R.drawable.check_volume_en};
		final int[] imageIdZH = {R.drawable.check_connection_zh, R.drawable.check_volume_zh};
		
		int currentIndex = 0;
		
		@Override
		public void run() {
			while(running){
				synchronized (this) {
					// Copied before currentIndex advances, so the posted Runnable shows the image
					// chosen on this pass. Example: 0 is posted, currentIndex becomes 1, the next
					// pass posts 1, and then the index wraps back to 0.
					final int index = currentIndex;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							
							// Checked in the order ja, en, zh, and any other language falls back
							// to imageId.
							String locale = Locale.getDefault().getLanguage();
							if(locale.contains("ja")){
								switcher.setImageResource(imageIdJP[index]);
							} else if(locale.contains("en")){
								switcher.setImageResource(imageIdUS[index]);
							} else if(locale.contains("zh")){
								switcher.setImageResource(imageIdZH[index]);
							} else {
								switcher.setImageResource(imageId[index]);
							}
							
							switcher.setInAnimation(fadeInAnimation);
							switcher.setOutAnimation(fadeOutAnimation);
						}
					});
					currentIndex++;
					if(currentIndex == imageId.length){
						currentIndex = 0;
					}
					try{
						// The sleep comes before running is rechecked, so after the flag is
						// cleared the loop can go on for up to one duration. An interrupt is
						// ignored and the loop continues.
						Thread.sleep(duration);
					} catch(InterruptedException e){
						
					}
				}
			}
		}

	}

	private Button btnConnect;
	private Button btnPre;

	TextView txtDescription;
	LinearLayout llMain;

	private boolean isSuccessConnect = false;
	
	ImageView imgDes;
	
	private Resources res;
	
	ImageView imgHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measure_main);
		res = getResources();
		// This is only the starting value; the callbacks from the check started at the end of
		// onCreate overwrite it.
		isSuccessConnect = getIntent().getBooleanExtra("isSuccessConnect", false);

		llMain = findViewById(R.id.llMain);
		imgDes = findViewById(R.id.imgDes);
		switcher = findViewById(R.id.switcher);
		// Stays hidden until startAnimation shows it after a failed check.
		switcher.setVisibility(View.INVISIBLE);
		// Builds the two ImageViews the switcher alternates between. They are transparent and use
		// wrap_content, so only the drawable shows.
		switcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imageView = new ImageView(getApplicationContext());
				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setAdjustViewBounds(true);
				imageView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				return imageView;
			}
		});
		progress = findViewById(R.id.progress);

		imgHeader = findViewById(R.id.imgHeader);
		txtDescription = findViewById(R.id.txtDescription);
		txtDescription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.PopShow(v, txtDescription.getText().toString());
			}
		});
		// A size of zero means none is stored, so the layout's own text size is kept.
		if (Utils.getTextSize(getApplicationContext()) != 0) {
			txtDescription
					.setTextSize(Utils.getTextSize(getApplicationContext()));
		}
		txtDescription.setText(res.getString(R.string.measure_description));

		btnConnect = findViewById(R.id.btnConnect);
		btnPre = findViewById(R.id.btnPre);

		btnConnect.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		
		String locale = Locale.getDefault().getLanguage();
		
		// Unlike the hint images, there is no zh variant here; zh and other languages get
		// check_pose.
		if(locale.contains("ja")){
			imgDes.setImageResource(R.drawable.check_pose_ja);
		} else if(locale.contains("en")){
			imgDes.setImageResource(R.drawable.check_pose_en);
		} else {
			imgDes.setImageResource(R.drawable.check_pose);
		}

		controller = new AudioController(this);
		controller.addResultListener(this);
		// Shows the progress bar and asks for a check. The result arrives through onConnected,
		// onSuccess or onFailedSignal.
		checkAnalyzer();
	}

	/**
	 * Progress is hidden in both branches. Each failure runs reconnectAnim again, which replaces
	 * any running hint thread.
	 */
	private void checked(boolean isSuccessConnect) {
		post(new Runnable() {

			@Override
			public void run() {
				if (isSuccessConnect) {
					btnConnect.setText(res.getString(R.string.start));
					imgDes.setVisibility(View.VISIBLE);
					switcher.setVisibility(View.GONE);
					stopAnimation();
				} else {
					btnConnect.setText(res.getString(R.string.connect));
					reconnectAnim();
				}
				progress.setVisibility(View.GONE);
			}
		});

	}

	private void reconnectAnim() {
		// The old thread must be joined before a new one starts. startAnimation sets the shared
		// running flag to true, which could otherwise keep a previous thread looping.
		stopAnimation();
		imgDes.setVisibility(View.GONE);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		startAnimation();
	}

	private void startAnimation() {
		switcher.setVisibility(View.VISIBLE);

		running = true;
		thread = new ImageThread();
		thread.start();
	}

	private void stopAnimation() {
		// The flag must be cleared before join, or the loop would never exit. join then blocks the
		// caller until the worker finishes its current sleep.
		running = false;
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {

		}
		switcher.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPre:
			finish();
			break;
		case R.id.btnConnect:
			// The button holds the last result, so the same click either moves on to ScanActivity
			// or retries the check.
			if (isSuccessConnect) {
				startActivity(new Intent(getApplicationContext(),
						ScanActivity.class));
				finish();
			} else {
				checkAnalyzer();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped only after a failed result, the case in which checked leaves the thread running.
		if (!isSuccessConnect)
			stopAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (controller == null) {
			controller = new AudioController(this);
			controller.addResultListener(this);
		}

		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the recreation in onResume. Unregistering and nulling ensure no callback
		// reaches this paused screen through the old instance.
		controller.release();
		controller.removeResultListener(this);
		controller = null;
	}

	private void updateView() {
		// Runs on every onResume, so a theme changed elsewhere shows on return. Any value other
		// than pink or blue uses the default drawables.
		if (Utils.getTheme(this).equals("pink")) {
			llMain.setBackgroundResource(R.drawable.main_bg_pink);
			btnPre.setBackgroundResource(R.drawable.btn_back_pink);
			btnConnect.setBackgroundResource(R.drawable.btn_navi_pink);
			imgHeader.setImageResource(R.drawable.help_bg1_pink);
			txtDescription.setBackgroundResource(R.drawable.help_bg2_pink);
		} else if (Utils.getTheme(this).equals("blue")) {
			llMain.setBackgroundResource(R.drawable.main_bg_blue);
			btnPre.setBackgroundResource(R.drawable.btn_back_blue);
			btnConnect.setBackgroundResource(R.drawable.btn_navi_blue);
			imgHeader.setImageResource(R.drawable.help_bg1_blue);
			txtDescription.setBackgroundResource(R.drawable.help_bg2_blue);
		} else {
			llMain.setBackgroundResource(R.drawable.main_bg);
			btnPre.setBackgroundResource(R.drawable.btn_back);
			btnConnect.setBackgroundResource(R.drawable.btn_navi);
			imgHeader.setImageResource(R.drawable.help_bg1);
			txtDescription.setBackgroundResource(R.drawable.help_bg2);
		}
	}

	private void checkAnalyzer() {
		progress.setVisibility(View.VISIBLE);

		controller.checkConnection();
	}

	@Override
	public void onConnected(List<Integer> decodedValue) {
		valueLogging(decodedValue);

		// Success needs at least one decoded value equal to 90 anywhere in the list. For example,
		// [12, 90, 7] gives count 1 and success, while an empty list gives 0 and failure.
		int count = 0;
		for (int value : decodedValue) {
			if (value == 90) {
				count++;
			}
		}

		if (count > 0) {
			isSuccessConnect = true;
		} else {
			isSuccessConnect = false;
		}

		checked(isSuccessConnect);
	}

	@Override
	public void onSuccess(List<Integer> decodedValue) {
		// Treated exactly like a failed signal: it logs, clears isSuccessConnect and shows the
		// connect state.
		onFailedSignal(decodedValue);
	}

	@Override
	public void onFailedSignal(List<Integer> value) {
		log.d("signal failed...");
		isSuccessConnect = false;
		checked(isSuccessConnect);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.i("devtrace", "in com.torridor.ilucir/BaseActivity.java/onKeyDown()");
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Log.i("devtrace",
					"in com.torridor.ilucir.activity.measure/MeasereMainActivity.java/onKeyDown() key = keycode_Back");
			finish();
		}
		
		// Returns false for every key, including back after finish.
		return false;
	}

	private void valueLogging(List<Integer> decodedValue) {
		StringBuilder msg = new StringBuilder();
		msg.append("Decoded Value : [");
		if (decodedValue != null && !decodedValue.isEmpty()) {
			// Joins the values with ", " as lowercase hex padded to two digits. For example, [90,
			// 3] logs "Decoded Value : [5a, 03]", and a null or empty list logs "[null]".
			for (int i = 0, size = decodedValue.size(); i < size; i++) {
				int data = decodedValue.get(i);
				if (i > 0) {
					msg.append(", ");
				}
				msg.append(String.format("%02x", data));
			}
		} else {
			msg.append("null");
		}
		msg.append("]");
		log.d(msg.toString());
	}
}
