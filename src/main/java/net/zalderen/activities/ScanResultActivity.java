/*
 * Receives a scanner result through intent extras and accepts only QR codes whose content
 * QRCodeParser can parse. It then redeems the extracted code with the API on a background thread.
 * The background work reduces every outcome to an integer code; on success it also calls
 * getMyCards and stores the returned QR in scan_result_qr. handleScanResult then reads that field
 * on the main thread to build the result screen. A loading layout is shown meanwhile, and only
 * branches that call setContentView replace it.
 */
package net.zalderen.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;

import net.zalderen.escholot.R;
import net.zalderen.exceptions.LoginApikeyInvalidException;
import net.zalderen.exceptions.LoginEmailDoesntExistException;
import net.zalderen.exceptions.LoginEmailEmptyException;
import net.zalderen.exceptions.LoginPasswordIncorrectException;
import net.zalderen.exceptions.LoginUnexpectedException;
import net.zalderen.exceptions.NotLoggedInException;
import net.zalderen.exceptions.ScanApikeyInvalidException;
import net.zalderen.exceptions.ScanCodeInvalidException;
import net.zalderen.exceptions.ScanCodeUsedException;
import net.zalderen.exceptions.ScanUnexpectedException;
import net.zalderen.main.App;
import net.zalderen.util.QRCodeParser;

public class ScanResultActivity extends SherlockActivity {
	public static final String TAG = "ScanResultActivity";
	
	/**
	 * scan_result_qr is written by the background task and read in handleScanResult. It stays null
	 * unless a scan succeeded and getMyCards did not throw.
	 */
	private String getScanResultQR() {
		return scan_result_qr;
	}
	
	private void setScanResultQR(String qr) {
		this.scan_result_qr = qr;
	}
	
	//
	// Attributes
	//
	private String scan_result_qr = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_loading);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayUseLogoEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(false);

	    Intent intent = getIntent();
	    String scan_result_format = intent.getStringExtra("SCAN_RESULT_FORMAT");
		String scan_result = intent.getStringExtra("SCAN_RESULT");
		
		// Is this a QR-code?
		if (!scan_result_format.equals(BarcodeFormat.QR_CODE.name())) {
			// Non-QR formats and QR content the parser rejects both produce 8195, so the user sees
			// the same invalid-code message. This path runs synchronously inside onCreate and
			// starts no background task.
			handleScanResult(8195);
			return;
		} else {
			// Did we get a code of this app?
			String code = QRCodeParser.parse(scan_result);
			if (code == null) {
				handleScanResult(8195);
				return;
			}
		
			// Yes. start scanning!
			scan(code);
		}

	}
	
	// Result codes: 8193 success, 8194 code used, 8195 code invalid,
	// 8196 login error, 8197 API key invalid, 10649 unexpected error.
	private void scan(String code) {
		assert QRCodeParser.parse(code) != null;
		
		// doInBackground runs on a worker thread. The captured activity is used to store the QR
		// and, in onPostExecute, to pass the result back.
		new AsyncTask<String, Void, Integer>() {
			final ScanResultActivity activity = ScanResultActivity.this;
			
			@Override
			protected Integer doInBackground(String... params) {

				String code = params[0];
				int result;
				String qr = null;
				
				try {
					qr = ((App) getApplication()).getAPI().scan(code);
					result = 8193;
				
				} catch (NotLoggedInException e) {
					// On NotLoggedInException the task logs in once and retries the scan exactly
					// once. A second NotLoggedInException after a good login gives 8196 instead of
					// looping. Any login failure also gives 8196. For example, scan not logged in,
					// then login ok, then retry throws ScanCodeUsedException gives 8194, the same
					// code as on a first try.
					Log.d(TAG, "Not logged in: Retry API.scan() ...");
					// Try to login and re-scan the code.
					try {
						((App) getApplication()).getAPI().login();
						
						// So far so good. Now, re-scan the code.
						try {
							qr = ((App) getApplication()).getAPI().scan(code);
							result = 8193;
						
						} catch (NotLoggedInException e1) {
							Log.e(TAG, "Unexpected login chain error: API.scan (not logged in) -> API.login (login ok) -> API.scan (not logged in).");
							result = 8196;
							
						} catch (ScanApikeyInvalidException e1) {
							result = 8197;
							
						} catch (ScanUnexpectedException e1) {
							result = 10649;
						} catch (ScanCodeInvalidException e1) {
							result = 8195;
						} catch (ScanCodeUsedException e1) {
							result = 8194;
						}
						
					} catch (LoginEmailDoesntExistException|LoginPasswordIncorrectException|LoginUnexpectedException|LoginEmailEmptyException|LoginApikeyInvalidException e1) {
						result = 8196;
					}

				} catch (ScanApikeyInvalidException e) {
					result = 8197;

				} catch (ScanUnexpectedException e) {
					result = 10649;
				} catch (ScanCodeInvalidException e) {
					result = 8195;
				} catch (ScanCodeUsedException e) {
					result = 8194;
				}
				
				// Only after a successful scan is getMyCards called. If it throws
				// NotLoggedInException, 8196 replaces the success code and scan_result_qr is never
				// set.
				if (result == 8193) {	
					// Update internal data for MyCards
					try {
						((App) getApplication()).getAPI().getMyCards();
						
					} catch (NotLoggedInException e) {
						String textError = "Unexpected Exception: Successful scan followed by NotLoggedInException in getMyCodes.";
						Log.e(TAG, textError);
						return 8196;
					}
					
					// Saved the qr code of the scanned code.
					activity.setScanResultQR(qr);
				}

				// Every path through the try and catch blocks above assigns result, so it always
				// holds one of the listed codes here.
				return result;
			}
			
			// Runs on the main thread after doInBackground has returned, so the QR stored there is
			// already set when handleScanResult reads it.
			protected void onPostExecute(final Integer result) {
				activity.handleScanResult(result);
			}		
		}.execute(code);
	}
	
	private void handleScanResult(int result) {	
		
		switch (result) {
		case 8193:
			setContentView(R.layout.activity_scan_result);
			((TextView)findViewById(R.id.textResult)).setText(R.string.scan_result_scan_successful);
			
			final String masterQr = getScanResultQR();
			final String qr = ((App)getApplication()).getMyCardsData().getMyCardsQrByMasterQr(masterQr);
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.success);
			dialog.setMessage(R.string.scan_result_scan_successful);
			dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(ScanResultActivity.this, MyCardsDetailsActivity.class);
					intent.setData(Uri.parse("myCard://" + qr));
					// CLEAR_TOP closes any activities stacked above an existing
					// MyCardsDetailsActivity instead of adding another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			dialog.show();
			
			break;
			
		case 8195:
			setContentView(R.layout.activity_scan_result);
			int textid_scan_result_code_invalid;
			// getApp() equal to 2 picks one message resource and every other value picks the
			// other. The chosen id fills both the text view and the dialog.
			if (((App)getApplication()).getApp() == 2) {
				textid_scan_result_code_invalid = R.string.escholot_scan_result_code_invalid;
			}
			else {
				textid_scan_result_code_invalid = R.string.zalderen_scan_result_code_invalid;					
			}
			((TextView)findViewById(R.id.textResult)).setText(textid_scan_result_code_invalid);

			AlertDialog.Builder dialog1 = new AlertDialog.Builder(this);
			dialog1.setTitle(R.string.error);
			dialog1.setMessage(textid_scan_result_code_invalid);
			dialog1.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// OK finishes this activity, so the user returns to the screen below it.
					ScanResultActivity.this.finish();
				}
			});
			dialog1.show();
			
			break;
			
		case 8194:
			setContentView(R.layout.activity_scan_result);
			((TextView)findViewById(R.id.textResult)).setText(R.string.scan_result_code_used);
			
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
			dialog2.setTitle(R.string.error);
			dialog2.setMessage(R.string.scan_result_code_used);
			dialog2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					ScanResultActivity.this.finish();
				}
			});
			dialog2.show();
			
			break;
			
		// Shows only the text, with no dialog. The activity stays open until the user leaves it.
		case 10649:
			setContentView(R.layout.activity_scan_result);
			((TextView)findViewById(R.id.textResult)).setText(R.string.scan_result_unexpected_error);

			break;
			
		// This branch and 8196 do not call setContentView. Their dialog appears over the loading
		// layout, which remains after OK dismisses it.
		case 8197:
			Log.e(TAG, "API key invalid.");
			
			AlertDialog.Builder dialog4 = new AlertDialog.Builder(this);
			dialog4.setTitle(R.string.error);
			dialog4.setMessage(R.string.scan_result_apikey_invalid);
			dialog4.setPositiveButton(android.R.string.ok, null);
			dialog4.show();

			break;
			
		case 8196:
			Log.e(TAG, "API key invalid.");
			
			AlertDialog.Builder dialog5 = new AlertDialog.Builder(this);
			dialog5.setTitle(R.string.error);
			dialog5.setMessage(R.string.scan_result_login_error);
			dialog5.setPositiveButton(android.R.string.ok, null);
			dialog5.show();
			
			break;
		
		// Only logs; the loading layout stays on screen.
		default:
			Log.e(TAG, "Unexpected result from API.scan: " + result);
		}
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// No items are added, so the options menu stays empty.
    	return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
		// Every selection is reported as handled.
		return true;
    }
	
}
