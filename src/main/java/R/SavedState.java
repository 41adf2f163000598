/*
 * Abstract Parcelable base that carries a parent state through a Parcel, using the shared EMPTY
 * object in place of a missing parent: reading a null parent from a Parcel yields EMPTY, and
 * wrapping EMPTY stores null.
 */
package R;

import android.os.Parcel;
import android.os.Parcelable;
import app.parcel.ModeCreator;

public abstract class SavedState implements Parcelable {
    public static final EmptyState EMPTY = new EmptyState();
    public static final Parcelable.Creator<SavedState> CREATOR = new ModeCreator(3);
    public final Parcelable superState;

    public SavedState() {
        this.superState = null;
    }

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable superState = parcel.readParcelable(classLoader);
        this.superState = superState == null ? EMPTY : superState;
    }

    /**
     * Null is rejected; callers with no parent state pass EMPTY, which this constructor turns back
     * into a null field.
     */
    public SavedState(Parcelable parcelable) {
        if (parcelable == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = parcelable == EMPTY ? null : parcelable;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // superState may be null here, both from the no-argument constructor and after wrapping
        // EMPTY.
        parcel.writeParcelable(this.superState, i);
    }
}
