/*
 * Wraps a parent Parcelable state for parceling, with EMPTY_STATE marking the absence of a parent
 * state. The Parcelable constructor rejects null and turns EMPTY_STATE into null. The Parcel
 * constructor turns a null it reads back into EMPTY_STATE, so superState is never null after that
 * path.
 */
package ui.view;

import parcel.ParcelableCreator;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedState implements Parcelable {
    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();
    public static final Creator<SavedState> CREATOR = new ParcelableCreator(1);
    public final Parcelable superState;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.superState, flags);
    }

    public SavedState() {
        this.superState = null;
    }

    public SavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = superState == EMPTY_STATE ? null : superState;
    }

    public SavedState(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = superState != null ? superState : EMPTY_STATE;
    }
}
