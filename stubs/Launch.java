/*
 * Unlike a real launcher, which keeps the screen live, this builds the launch activity once and
 * waits for the check. It then draws the window into target/screen.png and ends.
 */
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.torridor.ilucir.R;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

// Stand-in for Android's launcher, Robolectric hosting the app: starts the launch activity with the
// analyzer answering the hex bytes of -Danalyzer (none: unplugged), prints the connect button's
// text and saves target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		ShadowAudioRecord.setSource(new Analyzer(Arrays.stream(System.getProperty("analyzer", "").split(","))
				.filter(b -> !b.isEmpty()).mapToInt(b -> Integer.parseInt(b, 16)).toArray()));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Waits for the check's result, then runs what it posts next (the first hint image).
		boolean checked;
		do {
			checked = activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
			Thread.sleep(100);
			shadowOf(getMainLooper()).idle();
		} while (!checked);
		System.out.println(((Button) activity.findViewById(R.id.btnConnect)).getText());
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
