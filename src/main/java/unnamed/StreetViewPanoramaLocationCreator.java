/*
 * Rebuilds a StreetViewPanoramaLocation from a safe-parcel. It reads the object header to find
 * where the object ends, then reads field headers until that end. It keeps links from id 2,
 * position from id 3 and the panorama id from id 4, and skips any other id. Fields missing from
 * the parcel stay null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanoramaLocationCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      LatLng position = null;
      StreetViewPanoramaLink[] links = null;
      String panoramaId = null;
      while(parcel.dataPosition() < end) {
         int header = parcel.readInt();
         // The low 16 bits of the header are the field id; the full header goes to each reader,
         // which uses it to find the field's size.
         switch(65535 & header) {
         case 2:
            links = SafeParcelReader.createTypedArray(parcel, header, StreetViewPanoramaLink.CREATOR);
            break;
         case 3:
            position = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
            break;
         case 4:
            panoramaId = SafeParcelReader.createString(parcel, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(parcel, header);
         }
      }

      // Checks that reading stopped exactly at the object's end.
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new StreetViewPanoramaLocation(links, position, panoramaId);
   }

   @Override
   public final Object[] newArray(int i) {
      return new StreetViewPanoramaLocation[i];
   }
}
