package com.gartefen.Sharma;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of a sliding panel, holding a single int value
 */
class SlidingPanel$SavedState extends View.BaseSavedState {
    /**
     * Parcelable needs this static field named CREATOR to rebuild the state.
     */
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int value;

    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        value = in.readInt();
    }

    // Used by the parcel creator
    SlidingPanel$SavedState(Parcel in, byte marker) {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The write order must match the read order in the Parcel constructor: superclass state
        // first, then value.
        out.writeInt(value);
    }
}
