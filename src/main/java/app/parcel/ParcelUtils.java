package app.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

/**
 * Helpers for restoring SafeParcelable objects from their marshalled Parcel bytes.
 */
public final class ParcelUtils {

    /**
     * Restores an item from its marshalled parcel bytes.
     */
    public static <T extends SafeParcelable> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        // Only creator is checked; a null data array throws at data.length.
        Preconditions.checkNotNull(creator);

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // The position must be rewound after unmarshall, or the creator reads from the end of the
        // data.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        // The parcel is not recycled if createFromParcel throws.
        parcel.recycle();
        return result;
    }

    /**
     * Reads a list of marshalled items stored as a serializable extra.
     */
    @Deprecated
    public static <T extends SafeParcelable> ArrayList<T> getParcelableListExtra(Intent in, String name, Parcelable.Creator<T> creator) {
        // The extra is expected to be an ArrayList of byte arrays, one per marshalled item.
        @SuppressWarnings("unchecked")
        ArrayList<byte[]> list = (ArrayList<byte[]>) in.getSerializableExtra(name);
        // A missing extra gives null rather than an empty list.
        if (list == null) {
            return null;
        }

        ArrayList<T> result = new ArrayList<>(list.size());
        for (int i = 0, n = list.size(); i < n; i++) {
            result.add(unmarshall(list.get(i), creator));
        }
        return result;
    }
}
