/*
 * A saved view state that carries three ints, position, count and offset, after the superclass
 * state; writeToParcel and the parcel constructor must agree on their order.
 */
package com.bralavo.widget.wheel;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class WheelSpinnerSavedState extends View.BaseSavedState {
	
	/**
	 * The only constructor reads every field from a parcel, so these defaults are always
	 * overwritten.
	 */
	public int position = -1;
	public int offset = 0;
	public int count = 0;

	/**
	 * Reads in the order writeToParcel writes; swapping two of these lines would silently swap
	 * count and offset after a restore.
	 */
	private WheelSpinnerSavedState(Parcel in) {
		super(in);
		position = in.readInt();
		count = in.readInt();
		offset = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written as position, count, offset, which is not the field order; the constructor must
		// read them in exactly this order.
		dest.writeInt(position);
		dest.writeInt(count);
		dest.writeInt(offset);
	}

	/**
	 * The framework looks this field up by its name to rebuild the state from a parcel.
	 */
	public static final Parcelable.Creator<WheelSpinnerSavedState> CREATOR = new Parcelable.Creator<WheelSpinnerSavedState>() {
		public WheelSpinnerSavedState createFromParcel(Parcel in) {
			return new WheelSpinnerSavedState(in);
		}

		public WheelSpinnerSavedState[] newArray(int size) {
			return new WheelSpinnerSavedState[size];
		}
	};

}
