/*
 * Rebuilds a ConnectionResult from a field-tagged parcel: each field header carries an id, ids 1
 * to 4 fill versionCode, statusCode, pendingIntent and the string, and any other id is skipped
 * until the object's end position is reached.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionResultCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute parcel position where this object's fields stop; the loop reads
        // headers until it gets there.
        int end = ParcelReader.readObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults of 0 or null; a repeated id overwrites
        // the earlier value.
        int versionCode = 0;
        PendingIntent pendingIntent = null;
        String str = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits select the field, so a header of 0x00040003 gives id 3 and is read
            // as the PendingIntent.
            int fieldId = 65535 & header;
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            // Unknown ids are skipped rather than rejected, so a parcel with extra
                            // fields still parses.
                            ParcelReader.skipUnknownField(parcel, header);
                        } else {
                            str = ParcelReader.readString(parcel, header);
                        }
                    } else {
                        pendingIntent = ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    }
                } else {
                    statusCode = ParcelReader.readInt(parcel, header);
                }
            } else {
                versionCode = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureFullyRead(parcel, end);
        return new ConnectionResult(versionCode, statusCode, pendingIntent, str);
    }

    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }
}
