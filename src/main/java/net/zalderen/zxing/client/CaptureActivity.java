/*
 * Scans a QR code with the old Camera API. The camera is opened in onResume, previews into the
 * layout's SurfaceView and is released in onPause, so it is held only while the screen is in
 * front. Every preview frame goes to onPreviewFrame, which tries ZXing's QRCodeReader on it and
 * silently drops frames without a code. The first frame that decodes stops the callbacks, starts
 * ScanResultActivity with the text and the format name, and finishes this screen.
 */
package net.zalderen.zxing.client;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import net.zalderen.activities.ScanResultActivity;
import net.zalderen.escholot.R;

/**
 * Reads a QR code with the camera: decodes each preview frame and hands the first result to
 * ScanResultActivity as SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (the format's name).
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";

	private Camera camera = null;
	/**
	 * One reader is reused for every frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview)).getHolder());
		} catch (IOException e) {
			Log.e(TAG, "No preview display: " + e.getMessage());
		}
		// The callback is set before the preview starts, so the first frames already reach
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the callback before release stops frames from reaching this activity after the
		// camera is gone.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	/**
	 * A frame is NV21, whose first width x height bytes are the luminance ZXing reads.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame, from offset 0,0 at full width and height, and false
		// means the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
			return;
		}
		Log.d(TAG, "Decoded: " + result.getText());
		// Clearing the callback before starting the result keeps later frames, which can still
		// arrive before finish takes effect, from starting a second result screen.
		camera.setPreviewCallback(null);

		Intent intent = new Intent(this, ScanResultActivity.class);
		intent.putExtra("SCAN_RESULT", result.getText());
		intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name());
		startActivity(intent);
		finish();
	}
}
