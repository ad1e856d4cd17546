/*
 * Rebuilds a GoogleSignInOptions from a Parcel in the same tagged-field layout. The header gives
 * the end position, each field header's low 16 bits choose one of ten ids, and unknown ids are
 * skipped. Extension parcelables arrive as a list and are turned into a map before the constructor
 * call. newArray supplies typed arrays for Parcel array reads.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class GoogleSignInOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // e is the position where this object's fields end; the loop reads until dataPosition
        // reaches it.
        int e = ParcelReader.readObjectHeader(parcel);

        List<GoogleSignInOptionsExtensionParcelable> list = null;
        ArrayList list2 = null;
        Account account = null;

        String str = null;
        String str2 = null;
        String str3 = null;

        // Absent fields keep these defaults: 0 for the int, false for the three booleans, and null
        // for the strings, the lists and the account.
        int i = 0;

        boolean z = false;
        boolean z2 = false;
        boolean z3 = false;

        while (parcel.dataPosition() < e) {
            int readInt = parcel.readInt();
            // Masking with 0xFFFF keeps the field id, and the whole header is passed to
            // ParcelReader with the parcel.
            switch (0xFFFF & readInt) {
                case 1:
                    i = ParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    list2 = ParcelReader.readTypedList(parcel, readInt, Scope.CREATOR);
                    break;
                case 3:
                    account = ParcelReader.readParcelable(parcel, readInt, Account.CREATOR);
                    break;
                case 4:
                    z = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 5:
                    z2 = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 6:
                    z3 = ParcelReader.readBoolean(parcel, readInt);
                    break;
                case 7:
                    str = ParcelReader.readString(parcel, readInt);
                    break;
                case 8:
                    str2 = ParcelReader.readString(parcel, readInt);
                    break;
                case 9:
                    list = ParcelReader.readTypedList(parcel, readInt, GoogleSignInOptionsExtensionParcelable.CREATOR);
                    break;
                case 10:
                    str3 = ParcelReader.readString(parcel, readInt);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelReader.ensureFullyRead(parcel, e);

        Object options = GoogleSignInOptions.m;
        // Extensions are keyed by their d value, so when two share a key the later one in the list
        // replaces the earlier. A missing field 9 leaves the map empty rather than null.
        HashMap<Integer, GoogleSignInOptionsExtensionParcelable> tempMap = new HashMap<>();
        if (list != null) {
            for (GoogleSignInOptionsExtensionParcelable next : list) {
                tempMap.put(next.d, next);
            }
        }

        // The argument order differs from the field ids: the extension map from field 9 comes
        // before str3, which is field 10.
        return new GoogleSignInOptions(i, list2, account, z, z2, z3, str, str2, tempMap, str3);
    }

    @Override
    public final Object[] newArray(int i) {
        return new GoogleSignInOptions[i];
    }
}
