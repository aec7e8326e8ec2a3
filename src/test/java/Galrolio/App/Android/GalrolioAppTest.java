package Galrolio.App.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalrolioAppTest
{
	private GalrolioApp app;

	@Test
	public void launchShowsTheCameraViewAndAsksForThePin()
	{
		Intent intent = LauncherIntent();
		assertEquals(GalrolioApp.class.getName(), intent.getComponent().getClassName());
		Launch();
		assertTrue(app.findViewById(R.id.imageView1) instanceof ImageView);
		assertEquals("Exit", Button(R.id.button1).getText().toString());
		assertTrue(Button(R.id.button2).isShown());
		assertEquals("Camera", Button(R.id.button3).getText().toString());
		assertEquals("Alarm", Button(R.id.button4).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, app.getRequestedOrientation());
		assertTrue(Popup().isShowing());
		assertEquals("Please enter your PIN", shadowOf(Popup()).getMessage().toString());
	}

	@Test
	public void pinPopupAsksAgainWhenEmptyAndCancelCloses()
	{
		Launch();
		AlertDialog first = Popup();
		EnterPin("");
		assertTrue(ShadowToast.showedToast("Please enter a value"));
		assertNotSame(first, Popup());
		assertTrue(Popup().isShowing());
		assertFalse(app.isFinishing());

		Popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Idle();
		assertTrue(app.isFinishing());
	}

	private Intent LauncherIntent()
	{
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	private void Launch()
	{
		app = Robolectric.buildActivity(GalrolioApp.class, LauncherIntent()).setup().get();
	}

	private AlertDialog Popup()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void EnterPin( String pin )
	{
		((EditText) shadowOf(Popup()).getView()).setText(pin);
		Popup().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
	}

	private Button Button( int id )
	{
		return (Button) app.findViewById(id);
	}

	private void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
