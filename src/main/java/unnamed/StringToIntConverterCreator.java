/*
 * Rebuilds a zab from a Parcel. The header gives the end position, and the loop reads an int (id
 * 1) and a nested StringToIntConverter (id 2) by the low 16 bits of each field header, skipping
 * other ids. Both values are then passed to the constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.zab;

public final class StringToIntConverterCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int e = ParcelReader.readObjectHeader(parcel);

        // If a field is absent, the int stays 0 and the converter stays null.
        int i = 0;
        StringToIntConverter stringToIntConverter = null;

        while (parcel.dataPosition() < e) {
            int readInt = parcel.readInt();
            switch (0xFFFF & readInt) {
                case 1:
                    i = ParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    stringToIntConverter = ParcelReader.readParcelable(parcel, readInt, StringToIntConverter.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, e);

        return new zab(i, stringToIntConverter);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zab[i];
    }
}
