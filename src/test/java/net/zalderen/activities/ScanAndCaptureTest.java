/*
 * Drives the scan flow under Robolectric: ScanActivity either offers registration and login or,
 * with stored credentials, starts the QR capture. CaptureActivity decodes preview frames fed
 * through the shadow camera and hands a decoded code to ScanResultActivity. ScanResultActivity
 * refuses codes of the wrong format or without the expected prefix. Each test reads started
 * activities off the shadow's queue, where every getNextStartedActivity call takes the next
 * intent.
 */
package net.zalderen.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;

import net.zalderen.AppTestSupport;
import net.zalderen.escholot.R;
import net.zalderen.zxing.client.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class ScanAndCaptureTest extends AppTestSupport
{
	/** Logged out the scan asks to register or log in and opens nothing by itself. */
	@Test
	public void scanLoggedOutOffersRegistrationAndLogin()
	{
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// Checked before any click, so the intents read later are known to come from the buttons
		// and not from start-up.
		assertNull(shadowOf(activity).getNextStartedActivity());
		clickButton(activity, R.string.button_register);
		assertEquals(RegistrationActivity.class.getName(), nextStarted(activity));
		clickButton(activity, R.string.button_login);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity));
	}

	/** Logged in the scan opens the QR capture. */
	@Test
	public void scanLoggedInOpensCapture()
	{
		// The credentials must be stored before setup, because the capture is expected to start
		// during setup without any click.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("email", "anna@example.com").putString("password", PASSWORD).commit();
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		assertEquals(CaptureActivity.class.getName(), nextStarted(activity));
	}

	/** A camera frame with a QR code goes to ScanResultActivity; a blank frame starts nothing. */
	@Test
	public void captureDecodesACameraFrame() throws Exception
	{
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// Reads the private camera field by reflection to reach the shadow camera and its preview
		// size.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Sized as an NV21 preview frame: a luma plane of width*height bytes followed by half as
		// much interleaved chroma, e.g. 640×480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Chroma 128 is neutral and luma 255 is white, so this first frame is a blank white image
		// with nothing to decode.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		// Encoded at exactly the preview size so each matrix cell maps to one luma byte; dark
		// modules become 0 and light ones 255, while the chroma half stays neutral.
		BitMatrix code = new QRCodeWriter().encode("C:KAFFEE0000000001", BarcodeFormat.QR_CODE, size.width, size.height);
		for(int y = 0; y < size.height; y++)
		{
			for(int x = 0; x < size.width; x++)
			{
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("C:KAFFEE0000000001", result.getStringExtra("SCAN_RESULT"));
		assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
		// A decoded code closes the capture, whereas the blank frame left it running.
		assertTrue(activity.isFinishing());
	}

	/** Another format or a QR text without "C:" is an invalid code, with no scan on the server. */
	@Test
	public void scanResultRefusesForeignCodes() throws Exception
	{
		logIn("anna@example.com");
		String invalid = app.getString(R.string.escholot_scan_result_code_invalid);
		// Each pair is format then text: a correct text in a non-QR format, then a QR code missing
		// the C: prefix.
		String[][] refused = {{"EAN_13", "C:KAFFEE0000000001"}, {"QR_CODE", "KAFFEE0000000001"}};
		for(String[] formatAndText : refused)
		{
			Intent intent = new Intent(app, ScanResultActivity.class)
					.putExtra("SCAN_RESULT_FORMAT", formatAndText[0]).putExtra("SCAN_RESULT", formatAndText[1]);
			ScanResultActivity activity = Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
			assertEquals(invalid, ((TextView) activity.findViewById(R.id.textResult)).getText().toString());
			assertEquals(invalid, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// The same code still scans directly through the API, so the refusals above were made on
		// the device before any server call.
		assertEquals("ESB-KAFFEE-CAFE1", app.getAPI().scan("KAFFEE0000000001"));
	}

	private static void clickButton(android.app.Activity activity, int text)
	{
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole window by visible text, so the label string is the lookup key;
		// exactly one match is required before clicking.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	private static String nextStarted(android.app.Activity activity)
	{
		// Throws a NullPointerException, failing the test, when nothing was started.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
