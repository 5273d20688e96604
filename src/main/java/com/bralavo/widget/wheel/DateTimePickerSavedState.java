/*
 * A saved view state that adds one long, time, after the superclass state, written and read at the
 * same place in the parcel.
 */
package com.bralavo.widget.wheel;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Only the time value is carried across save and restore; everything else comes from the
 * superclass state.
 */
public class DateTimePickerSavedState extends View.BaseSavedState {
	
	public long time = 0;

	/**
	 * Private, so instances only come from CREATOR while a parcel is read, and the field's default
	 * is always overwritten here.
	 */
	private DateTimePickerSavedState(Parcel in) {
		super(in);
		time = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must stay the single value written after the superclass state, matching the read in the
		// parcel constructor.
		dest.writeLong(time);
	}

	public static final Parcelable.Creator<DateTimePickerSavedState> CREATOR = new Parcelable.Creator<DateTimePickerSavedState>() {
		public DateTimePickerSavedState createFromParcel(Parcel in) {
			return new DateTimePickerSavedState(in);
		}

		public DateTimePickerSavedState[] newArray(int size) {
			return new DateTimePickerSavedState[size];
		}
	};
}
