/*
 * Rebuilds a zzq from a Parcel. Fields are read by the id in each header's low 16 bits until the
 * end position from the object header, and unknown ids are skipped. A string, a strong binder and
 * two booleans are then passed to the constructor.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.zzq;

public final class ServiceInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int e = ParcelReader.readObjectHeader(parcel);

        String string = null;
        IBinder strongBinder = null;

        // When their fields are absent, the booleans stay false and the string and binder stay
        // null.
        boolean z = false;
        boolean z3 = false;

        while (parcel.dataPosition() < e) {
            int readInt = parcel.readInt();
            switch (0xFFFF & readInt) {
                case 1:
                    string = ParcelReader.readString(parcel, readInt);
                    break;
                case 2:
                    // Field 2 carries an IBinder reference, read with readStrongBinder.
                    strongBinder = ParcelReader.readStrongBinder(parcel, readInt);
                    break;
                case 3:
                    z = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 4:
                    z3 = ParcelReader.readBoolean(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }

        ParcelReader.ensureFullyRead(parcel, e);

        return new zzq(string, strongBinder, z, z3);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzq[i];
    }
}
