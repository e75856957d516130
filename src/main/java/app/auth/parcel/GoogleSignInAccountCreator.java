/*
 * Rebuilds a GoogleSignInAccount from a Parcel. createFromParcel loops until the parcel's read
 * position reaches the bound from the first reader call. For each entry, the switch value picks
 * which of twelve locals to fill, and all twelve then go to the account constructor. A local whose
 * case never comes up keeps its starting value: null, or 0 for the int and long.
 */
package app.auth.parcel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class GoogleSignInAccountCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end bounds the loop below; reading stops as soon as dataPosition is no longer before it.
        int end = SafeParcelReader.A(parcel);
        int i = 0;
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        Uri uri = null;
        String str5 = null;
        String str6 = null;
        ArrayList arrayList = null;
        String str7 = null;
        String str8 = null;
        long j = 0;
        while (parcel.dataPosition() < end) {
            int t = SafeParcelReader.t(parcel);
            // Case numbers match constructor argument positions: case 6 fills uri, the sixth
            // argument, and case 8 fills the long j, the eighth.
            switch (SafeParcelReader.n(t)) {
                case 1:
                    i = SafeParcelReader.v(parcel, t);
                    break;
                case 2:
                    str = SafeParcelReader.h(parcel, t);
                    break;
                case 3:
                    str2 = SafeParcelReader.h(parcel, t);
                    break;
                case 4:
                    str3 = SafeParcelReader.h(parcel, t);
                    break;
                case 5:
                    str4 = SafeParcelReader.h(parcel, t);
                    break;
                case 6:
                    uri = (Uri) SafeParcelReader.g(parcel, t, Uri.CREATOR);
                    break;
                case 7:
                    str5 = SafeParcelReader.h(parcel, t);
                    break;
                case 8:
                    j = SafeParcelReader.w(parcel, t);
                    break;
                case 9:
                    str6 = SafeParcelReader.h(parcel, t);
                    break;
                case 10:
                    arrayList = SafeParcelReader.l(parcel, t, Scope.CREATOR);
                    break;
                case 11:
                    str7 = SafeParcelReader.h(parcel, t);
                    break;
                case 12:
                    str8 = SafeParcelReader.h(parcel, t);
                    break;
                // Any value outside 1 to 12 takes this branch and fills no local.
                default:
                    SafeParcelReader.z(parcel, t);
                    break;
            }
        }
        SafeParcelReader.m(parcel, end);
        return new GoogleSignInAccount(i, str, str2, str3, str4, uri, str5, j, str6, arrayList, str7, str8);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed as a GoogleSignInAccount array, so callers can cast the Object[] result to that
        // array type.
        return new GoogleSignInAccount[i];
    }
}
