/*
 * Drives GalrolioApp under Robolectric against a LiveGuardServer on the loopback port, checking
 * the PIN popup, sign-in, picture streaming, the Mode, Camera, Alarm and Exit buttons, and error
 * handling. SignIn starts a server over per-test JPEG folders, then Launch builds the activity and
 * EnterPin answers the popup. Assertions then read the server's recorded requests, the toasts and
 * the image view. Work that the app's streaming thread posts only reaches the views when Idle runs
 * the main looper, which WaitFor does while polling. tearDown stops the thread from reporting and
 * frees the fixed port for the next test.
 */
package Galrolio.App.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LiveGuardServer;

/**
 * Native graphics mode gives real JPEG compression and decoding, so the shown bitmap can be
 * compared pixel by pixel with the file the server sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalrolioAppTest
{
	/**
	 * The server is built with this PIN, and the tests type it to sign in.
	 */
	private static final String PIN = "4321";

	/**
	 * Each test gets its own picture folders under a fresh root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Stays null in tests that never start a server, which tearDown checks.
	 */
	private LiveGuardServer server;
	private ActivityController<GalrolioApp> controller;
	private GalrolioApp app;

	@After
	public void tearDown() throws Exception
	{
		// Let no streaming thread report on a later test.
		if( app != null )
		{
			app.threadChecksSignOutlock.lock();
			app.signedOut = true;
			app.threadChecksSignOutlock.unlock();
		}
		// close joins the server thread, so the fixed port is free before the next test binds it.
		if( server != null ) server.close();
	}

	@Test
	public void launchShowsTheCameraViewAndAsksForThePin()
	{
		// The launcher intent resolved from the manifest must name GalrolioApp.
		Intent intent = LauncherIntent();
		assertEquals(GalrolioApp.class.getName(), intent.getComponent().getClassName());
		Launch();
		assertTrue(app.findViewById(R.id.imageView1) instanceof ImageView);
		assertEquals("Exit", Button(R.id.button1).getText().toString());
		assertTrue(Button(R.id.button2).isShown());
		assertEquals("Camera", Button(R.id.button3).getText().toString());
		assertEquals("Alarm", Button(R.id.button4).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, app.getRequestedOrientation());
		// setup ran through resume, so the PIN popup is already up at launch.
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
		// An empty PIN replaces the popup with a new one rather than keeping the first.
		assertNotSame(first, Popup());
		assertTrue(Popup().isShowing());
		assertFalse(app.isFinishing());
		// Back leaves the popup up: without a PIN the buttons have no connection to use.
		Popup().onBackPressed();
		assertTrue(Popup().isShowing());

		Popup().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs any main-looper work queued by the click before finishing is checked.
		Idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void signInWithIntrusionStreamsTheIntrusionPictures() throws Exception
	{
		File intrusion = Picture("intrusion", "a.jpg", 0xFFFF0000);
		File live = Picture("camera", "a.jpg", 0xFF0000FF);
		SignIn(intrusion.getParentFile(), live.getParentFile());
		// The first request carries the registered number and the PIN, separated by spaces.
		assertEquals("REQ 07700900000 " + PIN, server.requests.get(0));
		// The server found pictures in the intrusion folder and replied THERE-IS-INTRUSION.
		assertTrue(ShadowToast.showedToast("Receiving images... Intrusion"));
		assertEquals("Go Live", Button(R.id.button2).getText().toString());
		assertTrue(Button(R.id.button2).isEnabled());
		WaitForPicture(intrusion);
		// The app asks for each picture with READY.
		assertTrue(server.requests.contains("READY"));
	}

	@Test
	public void signInWithoutIntrusionStreamsTheLivePicturesAndDisablesModeAndAlarm() throws Exception
	{
		File live = Picture("camera", "a.jpg", 0xFF00FF00);
		SignIn(null, live.getParentFile());
		// An intrusion folder of null has no pictures, so the server replies
		// THERE-IS-NO-INTRUSION.
		assertTrue(ShadowToast.showedToast("Receiving images... No Intrusion"));
		assertEquals("View Intrusion", Button(R.id.button2).getText().toString());
		assertFalse(Button(R.id.button2).isEnabled());
		assertFalse(Button(R.id.button4).isEnabled());
		assertTrue(Button(R.id.button3).isEnabled());
		WaitForPicture(live);
	}

	@Test
	public void signInFailures() throws Exception
	{
		// No server listening: the app says so and closes.
		Launch();
		EnterPin(PIN);
		// Nothing listens on the port yet, so the connection is refused.
		assertTrue(ShadowToast.showedToast("Could not connect to server"));
		assertTrue(app.isFinishing());

		// A wrong PIN asks again, and the next try signs in on a new connection.
		File live = Picture("camera", "a.jpg", 0xFF00FF00);
		server = new LiveGuardServer(PIN, null, live.getParentFile());
		server.start();
		Launch();
		EnterPin("1111");
		// The server answers WRONG-PIN and closes that socket, and the app keeps the popup open.
		assertTrue(ShadowToast.showedToast("Wrong PIN"));
		assertFalse(app.isFinishing());
		EnterPin(PIN);
		assertTrue(ShadowToast.showedToast("Receiving images... No Intrusion"));
		// Index 0 holds the refused REQ with 1111, so the second REQ sits at index 1.
		assertEquals("REQ 07700900000 " + PIN, server.requests.get(1));
	}

	@Test
	public void aPictureThatArrivesInSeveralReadsIsShownWhole() throws Exception
	{
		// A noisy picture of some 140 kB, more than one read of the socket brings.
		Bitmap noise = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise on every run, and random colours keep JPEG from
		// shrinking it.
		Random random = new Random(7);
		for( int y = 0; y < noise.getHeight(); y++ )
			for( int x = 0; x < noise.getWidth(); x++ ) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
		File big = Write("camera", "big.jpg", noise);
		// Guards that the picture really is big enough to need several reads, which the app must
		// join up to the delimiter the server sends after each picture.
		assertTrue(big.length() > 100000);
		SignIn(null, big.getParentFile());
		WaitForPicture(big);
	}

	@Test
	public void modeCameraAndAlarmAreAcknowledged() throws Exception
	{
		File intrusion = Picture("intrusion", "a.jpg", 0xFFFF0000);
		File first = Picture("camera1", "a.jpg", 0xFF0000FF);
		File second = Picture("camera2", "a.jpg", 0xFF00FF00);
		SignIn(intrusion.getParentFile(), first.getParentFile(), second.getParentFile());

		// Mode flips the server from intrusion to live view of camera 0, whose picture is first.
		Button(R.id.button2).performClick();
		assertEquals("Mode changed", ShadowToast.getTextOfLatestToast());
		assertEquals("View Intrusion", Button(R.id.button2).getText().toString());
		assertTrue(server.requests.contains("MODE"));
		WaitForPicture(first);

		// The camera index goes (0 + 1) % 2 = 1, so the second folder streams.
		Button(R.id.button3).performClick();
		assertEquals("Camera changed", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.contains("CAM"));
		WaitForPicture(second);

		Button(R.id.button4).performClick();
		assertEquals("Alarm sent", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.contains("CONTACT-IMMIX"));
		assertFalse(app.isFinishing());
	}

	@Test
	public void modeAndCameraRefusals() throws Exception
	{
		// No intrusion pictures and a single camera.
		File live = Picture("camera", "a.jpg", 0xFF00FF00);
		SignIn(null, live.getParentFile());
		// performClick runs the listener even on a disabled button, so the server's NACK for no
		// intrusion pictures is what shows.
		Button(R.id.button2).performClick();
		assertEquals("Could not change mode", ShadowToast.getTextOfLatestToast());
		// One camera folder makes the server refuse CAM with NACK.
		Button(R.id.button3).performClick();
		assertEquals("Could not change camera", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
	}

	@Test
	public void withoutCamerasModeCameraAndAlarmSaySo() throws Exception
	{
		File intrusion = Picture("intrusion", "a.jpg", 0xFFFF0000);
		SignIn(intrusion.getParentFile());
		for( int id : new int[] { R.id.button2, R.id.button3, R.id.button4 } )
		{
			// Reset so the latest toast belongs to this button alone.
			ShadowToast.reset();
			Button(id).performClick();
			// With no camera folders the server answers NOT-READY-0CAM to MODE, CAM and
			// CONTACT-IMMIX alike.
			assertEquals("There are no active cameras", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(app.isFinishing());
	}

	@Test
	public void exitSignsOutAndTheStreamStopsSilently() throws Exception
	{
		File live = Picture("camera", "a.jpg", 0xFF00FF00);
		SignIn(null, live.getParentFile());
		WaitForPicture(live);
		Button(R.id.button1).performClick();
		assertEquals("You have signed out", ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());
		// SIGN-OUT gets BYE and the server closes the connection.
		assertEquals("SIGN-OUT", server.requests.get(server.requests.size() - 1));
		controller.pause().stop().destroy();
		// The thread's next turn finds the socket closed and says nothing.
		Thread.sleep(1200);
		Idle();
		// No error toast followed the sign-out.
		assertEquals("You have signed out", ShadowToast.getTextOfLatestToast());

		// Leaving the app without Exit signs out too.
		server.close();
		SignIn(null, live.getParentFile());
		controller.pause().stop().destroy();
		assertEquals("You have signed out", ShadowToast.getTextOfLatestToast());
		assertEquals("SIGN-OUT", server.requests.get(server.requests.size() - 1));
	}

	@Test
	public void streamingErrorsAreShownAndCloseTheApp() throws Exception
	{
		// No cameras and no intrusion: the server's notice is under 50 bytes.
		SignIn(null);
		// READY finds no pictures, so the server sends the 10-byte NO-PICTURE text plus the
		// delimiter.
		WaitFor(() -> ShadowToast.showedToast("Error 22: no cameras or no files found on your Galrolio LiveGuard box"));
		assertTrue(app.isFinishing());
		server.close();

		// The server drops the connection while pictures stream.
		File live = Picture("camera", "a.jpg", 0xFF00FF00);
		SignIn(null, live.getParentFile());
		WaitForPicture(live);
		server.close();
		// close dropped the socket mid-stream.
		WaitFor(() -> ShadowToast.showedToast("Error 21: connection to the server lost"));
		assertTrue(app.isFinishing());
	}

	private Intent LauncherIntent()
	{
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	private void Launch()
	{
		// The server listens on the loopback address, so the app is pointed at 127.0.0.1.
		controller = Robolectric.buildActivity(GalrolioApp.class, LauncherIntent().putExtra("ServerIP", "127.0.0.1")).setup();
		app = controller.get();
	}

	private void SignIn( File intrusion, File... cameras ) throws IOException
	{
		// Clears earlier toasts, so showedToast only sees this sign-in.
		ShadowToast.reset();
		server = new LiveGuardServer(PIN, intrusion, cameras);
		// Started before Launch so it is accepting when the PIN is entered.
		server.start();
		Launch();
		EnterPin(PIN);
	}

	private AlertDialog Popup()
	{
		// The latest dialog, so after a re-ask this is the new popup.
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

	private File Picture( String camera, String name, int colour ) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		// A 64 by 48 picture of one colour, so each folder's picture is told apart by colour.
		return Write(camera, name, bitmap);
	}

	private File Write( String camera, String name, Bitmap bitmap ) throws IOException
	{
		File dir = new File(folder.getRoot(), camera);
		// mkdirs lets several pictures share a folder and leaves an existing one as is.
		dir.mkdirs();
		File file = new File(dir, name);
		try( FileOutputStream out = new FileOutputStream(file) )
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	// Waits until the picture area shows the pixels of the given JPEG.
	private void WaitForPicture( File jpeg ) throws IOException
	{
		byte[] bytes = Files.readAllBytes(jpeg.toPath());
		// Decoded from the same bytes the server sends, so a correct display matches it pixel for
		// pixel.
		final Bitmap expected = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		WaitFor(() ->
		{
			Drawable shown = ((ImageView) app.findViewById(R.id.imageView1)).getDrawable();
			return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().sameAs(expected);
		});
	}

	private void WaitFor( BooleanSupplier condition )
	{
		// 200 tries of 50 ms give about ten seconds before failing; an interrupt fails at once.
		for( int tries = 0; tries < 200; tries++ )
		{
			// Idling first delivers view updates posted from the streaming thread before the
			// check.
			Idle();
			if( condition.getAsBoolean() ) return;
			try { Thread.sleep(50); } catch( InterruptedException e ) { break; }
		}
		fail("Timed out");
	}

	private void Idle()
	{
		// Runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
