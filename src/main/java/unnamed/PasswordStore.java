/*
 * Keeps one app password as a plain string under the key "password" in the private preferences
 * file "password_store", and reopens that file on every call. Null stands for "no password":
 * isPasswordSet, getPassword and checkPassword all rely on getString returning null for a missing
 * key, and removePassword restores that state.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PasswordStore {

    public Context context;

    public PasswordStore(Context context) {
        this.context = context;
    }

    public boolean isPasswordSet() {
        SharedPreferences prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
        return prefs.getString("password", null) != null;
    }

    public void savePassword(String password) {
        SharedPreferences prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("password", password);
        // commit blocks until the write finishes; its boolean result is not looked at.
        edit.commit();
    }

    public void removePassword() {
        SharedPreferences prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("password");
        edit.commit();
    }

    public String getPassword() {
        SharedPreferences prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
        return prefs.getString("password", null);
    }

    public boolean checkPassword(String password) {
        SharedPreferences prefs = context.getSharedPreferences("password_store", Context.MODE_PRIVATE);
        // TextUtils.equals treats two nulls as equal, so with no password stored a null argument
        // passes, while an empty string does not.
        return TextUtils.equals(password, prefs.getString("password", null));
    }
}
