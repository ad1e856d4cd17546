/*
 * Rebuilds a StreetViewPanoramaCamera from a field-tagged parcel, reading zoom, tilt and bearing
 * from ids 2, 3 and 4 and skipping every other id until the end position.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

/** Creator for StreetViewPanoramaCamera objects. */
public final class StreetViewCameraCreator implements Parcelable.Creator
{
    public final Object createFromParcel(Parcel parcel)
    {
        // end is the absolute position where the object's fields stop; the loop reads headers
        // until it gets there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the parcel leaves its value at 0.
        float tilt = 0.0F;
        float zoom = 0.0F;
        float bearing = 0.0F;
        while(parcel.dataPosition() < end)
        {
            int header = parcel.readInt();
            // The char cast keeps the low 16 bits, the same as masking, so 0x00080004 selects id
            // 4, bearing; id 1 falls to the default and is skipped.
            switch(((char) (65535 & header)))
            {
                case 2:
                    zoom = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 3:
                    tilt = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 4:
                    bearing = SafeParcelReader.readFloat(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes zoom, tilt and bearing in that order, not in the order the fields
        // were read.
        return new StreetViewPanoramaCamera(zoom, tilt, bearing);
    }

    public final Object[] newArray(int i)
    {
        return new StreetViewPanoramaCamera[i];
    }
}
