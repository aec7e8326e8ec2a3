/*
 * Runs GalrolioApp against a LiveGuard server already listening on this machine, types the PIN
 * from the pin system property, then idles the main looper for the seconds property (5 by default)
 * or until the app finishes, printing each new toast. Afterwards it draws the window into
 * target/screen.png and presses Exit if the app is still open.
 */
package Galrolio.App.Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The start: GalrolioApp under Robolectric, its host, signed in to the LiveGuard server on this machine.
// mvn -B -q test -Dtest=LaunchApp -Dpin=<PIN> [-Dseconds=5]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp
{
	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start and resume, so the PIN popup is already showing.
		GalrolioApp app = Robolectric.buildActivity(GalrolioApp.class, intent.putExtra("ServerIP", "127.0.0.1")).setup().get();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Popup: " + shadowOf(popup).getMessage());
		((EditText) shadowOf(popup).getView()).setText(System.getProperty("pin", ""));
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Let the pictures stream, printing each new message.
		int toasts = 0;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
		while( System.currentTimeMillis() < end && !app.isFinishing() )
		{
			shadowOf(Looper.getMainLooper()).idle();
			// Comparing against the last count prints each toast only once.
			if( ShadowToast.shownToastCount() > toasts )
			{
				toasts = ShadowToast.shownToastCount();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(100);
		}

		View screen = app.getWindow().getDecorView();
		// The decor view has its size from the layout pass that setup ran.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try( FileOutputStream out = new FileOutputStream("target/screen.png") )
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved as target/screen.png");

		// The final idle runs the sign-out work before the last toast is printed.
		if( !app.isFinishing() ) app.findViewById(R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
