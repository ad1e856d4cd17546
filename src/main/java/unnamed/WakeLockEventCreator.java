/*
 * Parcelable.Creator that rebuilds a WakeLockEvent from a parcel holding a header followed by
 * tagged fields. createFromParcel reads the header to get the position where the object ends. It
 * then loops, reading a field header int and choosing the typed read by the header's low 16 bits,
 * and hands ids with no case to skipUnknownField. Fields that never appear keep their defaults.
 * After the loop it passes the end to ensureFullyRead and calls the WakeLockEvent constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.ArrayList;

public final class WakeLockEventCreator implements Parcelable.Creator {

    @Override
    public final Object[] newArray(int size) {
        // The array is created as WakeLockEvent[], so created events can be stored in it.
        return new WakeLockEvent[size];
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        // The end position is checked against dataPosition, so the loop stops once reading reaches
        // it.
        int end = ParcelReader.readObjectHeader(in);
        // Defaults for absent ids: numbers 0, strings and the list null, the flag false.
        long timeMillis = 0L;
        int type = 0;
        String tag = null;
        int eventType = 0;
        ArrayList<String> pkgList = null;
        String pkgName = null;
        long elapsedRealtime = 0L;
        int hashCode = 0;
        int secondaryType = 0;
        String timeoutKey = null;
        String deviceState = null;
        float frequency = 0.0F;
        long currentTime = 0L;
        String otherTag = null;
        boolean isBillableClientHost = false;
        while (in.dataPosition() < end) {
            // The whole header int goes to each reader along with the parcel.
            int field = in.readInt();
            // Only the low 16 bits select the field: a header of 65548 (65536 + 12) gives 12,
            // which reads pkgName.
            switch (65535 & field) {
                // Ids 3, 7 and 9 have no case, so they go to default like any other unlisted id.
                case 1:
                    type = ParcelReader.readInt(in, field);
                    break;
                case 2:
                    timeMillis = ParcelReader.readLong(in, field);
                    break;
                case 4:
                    tag = ParcelReader.readString(in, field);
                    break;
                case 5:
                    eventType = ParcelReader.readInt(in, field);
                    break;
                case 6:
                    pkgList = ParcelReader.readStringList(in, field);
                    break;
                case 8:
                    elapsedRealtime = ParcelReader.readLong(in, field);
                    break;
                case 10:
                    deviceState = ParcelReader.readString(in, field);
                    break;
                case 11:
                    hashCode = ParcelReader.readInt(in, field);
                    break;
                case 12:
                    pkgName = ParcelReader.readString(in, field);
                    break;
                case 13:
                    timeoutKey = ParcelReader.readString(in, field);
                    break;
                case 14:
                    secondaryType = ParcelReader.readInt(in, field);
                    break;
                case 15:
                    frequency = ParcelReader.readFloat(in, field);
                    break;
                case 16:
                    currentTime = ParcelReader.readLong(in, field);
                    break;
                case 17:
                    otherTag = ParcelReader.readString(in, field);
                    break;
                case 18:
                    isBillableClientHost = ParcelReader.readBoolean(in, field);
                    break;
                // Unlisted ids are skipped rather than rejected, and the loop goes on to the next
                // field.
                default:
                    ParcelReader.skipUnknownField(in, field);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(in, end);
        // The argument order differs from the id order: hashCode (id 11) comes third, right after
        // timeMillis (id 2).
        return new WakeLockEvent(type, timeMillis, hashCode, tag, eventType, pkgList, pkgName, elapsedRealtime, secondaryType, deviceState, timeoutKey, frequency, currentTime, otherTag, isBillableClientHost);
    }
}
