// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	/** The stand-in is always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		// Unlike the real check, which can also report services missing, outdated or disabled.
		return ConnectionResult.SUCCESS;
	}

	/** A plain dialog naming the error code; requestCode is unused. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setMessage("Google Play services error " + errorCode)
			.create();
	}
}
