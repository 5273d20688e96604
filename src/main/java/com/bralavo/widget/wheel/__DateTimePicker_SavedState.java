package com.bralavo.widget.wheel;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Only the time value is carried across save and restore; everything else comes from the
 * superclass state.
 */
public class __DateTimePicker_SavedState extends View.BaseSavedState {
	
	public long time = 0;

	private __DateTimePicker_SavedState(Parcel in) {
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

	public static final Parcelable.Creator<__DateTimePicker_SavedState> CREATOR = new Parcelable.Creator<__DateTimePicker_SavedState>() {
		public __DateTimePicker_SavedState createFromParcel(Parcel in) {
			return new __DateTimePicker_SavedState(in);
		}

		public __DateTimePicker_SavedState[] newArray(int size) {
			return new __DateTimePicker_SavedState[size];
		}
	};
}
