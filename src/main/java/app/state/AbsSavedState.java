/*
 * Parcelable base for saved view state that keeps the parent's state; EMPTY_STATE stands for no
 * parent state and is converted to and from null across construction and parceling.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.widget.ParcelableCreator;

public abstract class AbsSavedState implements Parcelable {
    public static final EmptySavedState EMPTY_STATE;
    public static final Parcelable.Creator<AbsSavedState> CREATOR;

    static {
        EMPTY_STATE = new EmptySavedState();
        CREATOR = new ParcelableCreator(2);
    }

    public final Parcelable superState;

    public AbsSavedState() {
        this.superState = null;
    }

    public AbsSavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }

        // Passing EMPTY_STATE stores null, so writeToParcel then writes a null parcelable.
        this.superState = superState == AbsSavedState.EMPTY_STATE ? null : superState;
    }

    public AbsSavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable superState = parcel.readParcelable(classLoader);
        // A null read back becomes EMPTY_STATE, so a deserialized instance never holds null.
        this.superState = superState == null ? AbsSavedState.EMPTY_STATE : superState;
    }

    public final int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }
}
