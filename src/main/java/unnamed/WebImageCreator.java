/*
 * Rebuilds a WebImage from a Parcel. The header gives the end position, and three ints and a Uri
 * are read by the low 16 bits of each field header, with unknown ids skipped. All four values go
 * to the constructor in id order.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;

public final class WebImageCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int e = ParcelReader.readObjectHeader(parcel);

        // Absent int fields stay 0 and an absent uri stays null.
        int i = 0;
        Uri uri = null;
        int i2 = 0;
        int i3 = 0;

        while (parcel.dataPosition() < e) {
            int readInt = parcel.readInt();
            switch (0xFFFF & readInt) {
                case 1:
                    i = ParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    uri = ParcelReader.readParcelable(parcel, readInt, Uri.CREATOR);
                    break;
                case 3:
                    i2 = ParcelReader.readInt(parcel, readInt);
                    break;
                case 4:
                    i3 = ParcelReader.readInt(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, e);

        return new WebImage(i, uri, i2, i3);
    }

    @Override
    public final Object[] newArray(int i) {
        return new WebImage[i];
    }
}
