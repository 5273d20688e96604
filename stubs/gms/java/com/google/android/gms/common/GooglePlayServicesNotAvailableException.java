// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
}
