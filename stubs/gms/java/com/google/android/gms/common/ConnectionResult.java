// Stand-in for Google Play services / Maps (no rendering): only what the app calls.
package com.google.android.gms.common;

/** Result codes of the Play services availability check. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
