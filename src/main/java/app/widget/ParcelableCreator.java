/*
 * Reads back the saved state of the abstract class. The parcel must start with a null parcelable,
 * and the shared EMPTY_STATE is returned rather than a new object, so a round trip keeps identity.
 */
package app.widget;

import android.os.Parcel;
import android.os.Parcelable;

import app.state.AbsSavedState;

/**
 * Creator of AbsSavedState, the abstract class's own CREATOR.
 */
public final class ParcelableCreator implements Parcelable.Creator<AbsSavedState> {
    /**
     * type selects the kind of Parcelable to create; 2, AbsSavedState, is the only kind there is.
     */
    public ParcelableCreator(int type) {
    }

    /**
     * The abstract class can only be EMPTY_STATE, which writes no super state.
     */
    @Override
    public AbsSavedState createFromParcel(Parcel parcel) {
        // The read uses AbsSavedState's class loader. Any non-null super state, such as the Bundle
        // in HelpersTest, throws.
        if (parcel.readParcelable(AbsSavedState.class.getClassLoader()) != null) {
            throw new IllegalStateException("superState must be null");
        }

        return AbsSavedState.EMPTY_STATE;
    }

    @Override
    public AbsSavedState[] newArray(int size) {
        // The array is sized for the caller and every element starts null.
        return new AbsSavedState[size];
    }
}
