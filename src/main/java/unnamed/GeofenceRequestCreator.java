/*
 * Rebuilds a zzbq from a Parcel in a tagged-field layout. ParcelReader reads the object header to
 * get the end position. Each field header's low 16 bits then choose what to read until that end,
 * and unknown ids are skipped. The list, PendingIntent and string are passed to the constructor.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.zzbq;

import java.util.ArrayList;

public final class GeofenceRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int e = ParcelReader.readObjectHeader(parcel);

        ArrayList<String> list = null;
        // When field 3 is absent, the string stays empty rather than null, while the list and the
        // PendingIntent stay null.
        String string = "";
        PendingIntent pendingIntent = null;

        while (parcel.dataPosition() < e) {
            int readInt = parcel.readInt();
            switch (0xFFFF & readInt) {
                case 1:
                    list = ParcelReader.readStringList(parcel, readInt);
                    break;
                case 2:
                    pendingIntent = ParcelReader.readParcelable(parcel, readInt, PendingIntent.CREATOR);
                    break;
                case 3:
                    string = ParcelReader.readString(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        // The end position from the header is passed back so ParcelReader can check it against
        // where the loop stopped.
        ParcelReader.ensureFullyRead(parcel, e);

        return new zzbq(list, pendingIntent, string);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzbq[i];
    }
}
