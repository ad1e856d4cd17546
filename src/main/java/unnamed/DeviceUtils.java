/*
 * Static Android helpers for text formatting, Wi-Fi and Bluetooth control, device state checks, a
 * persisted device identifier and small UI tasks. The Wi-Fi path runs from connectToSSID through
 * removeWifiNetworks, then configureStaticIp, which uses invokeMethod to reach hidden setters, and
 * ends with adding and enabling the network. The only shared mutable state is the static wifiLock,
 * which setWifiLock creates on first use. getOrCreateGuid keeps its generated value in
 * SharedPreferences so that later calls return the same identifier.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import pl.draterel.store_logger.manager.SettingManager;

public class DeviceUtils {

    /**
     * Shared by every caller of setWifiLock; it stays null until that method first obtains a
     * WifiManager.
     */
    public static WifiManager.WifiLock wifiLock = null;

    public static String padLeft(String value, int chars){
        int delta = chars - value.length();
        // Padding is built only when value is shorter, so the format width is at least 1;
        // formatting a single space to width delta yields delta spaces. For example, padLeft("7",
        // 3) gives "  7". Longer values are returned unchanged, not truncated.
        String out = (value.length() < chars) ?  String.format("%"+(delta)+"s", " ") : "";
        return out+value;
    }

    public static String padRight(String value, int chars){
        int delta = chars - value.length();
        String out = (value.length() < chars) ?  String.format("%"+(delta)+"s", " ") : "";
        return  value+out;
    }

    /**
     * Reads bytes[offset] through bytes[offset+length-1], so that range must lie inside the array.
     */
    public static String bytesToHex(byte[] bytes, int offset, int length, boolean spaces){

        StringBuilder sb = new StringBuilder();

        for(int i=offset;i<offset+length;i++){
            int v = bytes[i] & 0xFF;
            // Adds a leading zero so each byte gives exactly two lowercase digits; {0x0A, 0xFF}
            // becomes "0a ff " with spaces, including the trailing one.
            if(v < 16){
                sb.append("0");
            }

            sb.append(Integer.toHexString(v));

            if(spaces){
                sb.append(" ");
            } else {
                sb.append("");
            }
        }

        return sb.toString();
    }

    public static void invokeMethod( Object targetObject, String methodName, String[] objectTypes, Object[] objectValues )
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // Type names are resolved with Class.forName, so they must be fully qualified class names;
        // primitive names such as "int" do not resolve.
        Class[] params = new Class[ objectTypes.length ];
        for( int i=0; i<objectTypes.length; ++i ){
            params[i] = Class.forName( objectTypes[i] );
        }

        // getDeclaredMethod finds only methods declared on the target's own class, not inherited
        // ones. Reflection exceptions propagate to the caller.
        Method method = targetObject.getClass().getDeclaredMethod( methodName, params );
        method.invoke( targetObject, objectValues );
    }

    public static boolean removeWifiNetworkBySsid(WifiManager manager, String ssid){

        List<WifiConfiguration> list = manager.getConfiguredNetworks();
        if(list != null){
            for( WifiConfiguration i : list ) {
                // Configured SSIDs are stored in quotes, so the quotes are stripped before the
                // exact comparison.
                if (i.SSID != null && i.SSID.replace("\"", "").compareTo(ssid) == 0) {
                    // Only the first match is removed, and its result is returned; a null list or
                    // no match yields true.
                    return manager.removeNetwork(i.networkId);
                }
            }
        }

        return true;
    }

    public static boolean connectToSSID(WifiManager manager, String SSID, String WPA, String IP, String GATEWAY){

        // A null or empty SSID counts as success and changes nothing.
        if(TextUtils.isEmpty(SSID)) return true;

        // Clears every stored configuration with this SSID so the new one does not sit beside
        // stale entries.
        removeWifiNetworks(manager, SSID);

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The SSID and key are placed between quote characters.
        wifiConfig.SSID = TextBuilder.concat3(
                "\"",
                SSID,
                "\""
        );

        wifiConfig.preSharedKey = TextBuilder.concat3(
                "\"",
                WPA,
                "\""
        );

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.priority = 1000;

        try {
            // The gateway also serves as the first DNS server. Any parsing or reflection failure
            // below returns false before Wi-Fi is switched on or a network is added.
            InetAddress dns1 = InetAddress.getByName(GATEWAY);
            InetAddress dns2 = InetAddress.getByName("8.8.8.8");
            InetAddress ip = InetAddress.getByName(IP);
            InetAddress gateway = InetAddress.getByName(GATEWAY);
            // A prefix length of 24 corresponds to the netmask 255.255.255.0.
            int prefix = 24;
            DeviceUtils.configureStaticIp(manager, wifiConfig, ip, prefix, gateway, new InetAddress[]{dns1, dns2});
        } catch (Exception e) {
            AppLog.log("connectToSSID error "+e);
            return false;
        }

        // Wi-Fi is switched on before the network is added and enabled.
        if(!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }

        // addNetwork returns the new network id, and enableNetwork with true also disables the
        // other configured networks.
        int netId = manager.addNetwork(wifiConfig);

        boolean status = manager.enableNetwork(
                netId, true
        );

        AppLog.log("connectToSSID add network "+SSID+" "+status);

        return status;
    }

    public static String removeDiacritics(String str, boolean polishL, boolean escapeRegexp){

        // the string is only transformed when polishL is set
        if(polishL){
            str = str.replace("ł", "l").replace("Ł", "L");

            // Backslashes are escaped before the parentheses, so the backslashes added for "(" and
            // ")" are not doubled.
            if (escapeRegexp) {
                str = str
                        .replace("\\", "\\\\")
                        .replace("(", "\\(")
                        .replace(")", "\\)");
            }

            // NFD splits accented letters into a base letter plus combining marks, which the
            // pattern then removes. For example, "Łódź (a)" with both flags set becomes "Lodz
            // \(a\)". "ł" is replaced by hand because NFD does not decompose it.
            str = Normalizer.normalize(str, Normalizer.Form.NFD);
            str = Pattern.compile("\\p{InCombiningDiacriticalMarks}+").matcher(str).replaceAll("");
        }

        return str;
    }

    public static String getAppVersionName(Context context){
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo.versionName;
    }

    public static String getOrCreateGuid(Context context){

        // MODE_MULTI_PROCESS makes other processes of the app reread the preferences.
        SharedPreferences sp = context.getSharedPreferences(SettingManager.getClassName(), Context.MODE_MULTI_PROCESS);

        if(sp.contains("guid_9")){
            AppLog.log("GUID LOADED FROM MEMORY");
            // An identifier that already exists is returned as stored and saved again through
            // SettingManager on every call.
            String r = sp.getString("guid_9", "");
            SettingManager.saveGuid(context, r);
            return r;
        } else {

            StringBuilder hexString = new StringBuilder();
            byte[] hash = null;

            // The identifier depends only on this random UUID, hashed with SHA-1 into 20 bytes,
            // which gives 40 uppercase hex digits in h.
            UUID guid = UUID.randomUUID();
            String str = guid.toString();

            try {
                MessageDigest mdt = MessageDigest.getInstance("SHA-1");
                mdt.reset();
                hash = mdt.digest(str.getBytes());
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            String h = String.format("%0" + (hash.length * 2) + "X", new BigInteger(1, hash));
            for(int i=0;i<h.length();i+=2){
                if(i < h.length()) hexString.append(h.charAt(i));
            }

            // digits of the character codes of the hex hash
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<h.length();i++){
                // Each hex character becomes its decimal character code, which has two digits ('0'
                // to '9' give 48 to 57, 'A' to 'F' give 65 to 70). The 40 characters therefore
                // give 80 digits.
                sb.append((int) h.charAt(i));
            }

            h = sb.toString();

            // Keeps the first 9 digits. For example, a hash starting "3F9A1" gives "5170576549…",
            // which is cut to "517057654".
            h = h.substring(0, (sb.length() > 9) ? 9 : sb.length());

            // groups of three digits separated by dashes
            String out = "";
            int groupCount = 0;
            for(int i=0;i<h.length();i++){
                if(i < h.length()) {
                    out += h.charAt(i);
                }

                groupCount++;

                // A dash follows each full group of three unless the group ends within the last
                // two positions. With 9 digits, dashes come after i=2 and i=5 but not after i=8,
                // which gives "517-057-654".
                if (groupCount == 3 && i < h.length()-2) {
                    out += "-";
                    groupCount = 0;
                }
            }

            sp.edit().putString("guid_9", out).apply();

            SettingManager.saveGuid(context, out);

            AppLog.log("GUID CREATED");

            return out;

        }
    }

    public static boolean hasPermission(Context context, String permission){
        // Below API 23, permissions are granted at install time, so true is returned without a
        // check.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED : true;
    }

    public static void hideKeyboard(Activity activity){
        InputMethodManager inputManager;

        inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputManager != null) {
            View v = activity.getCurrentFocus();

            // Hiding needs a window token from the focused view; with no focused view nothing
            // happens.
            if(v == null) return;

            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static boolean hasBluetoothLe(Context context){
        return  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isGpsEnabled(Context context){
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean result = false;
        try {
            // Any exception here, including a missing location service, is treated as GPS being
            // off.
            result = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {

        }

        return result;
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Also returns true while a connection is still being set up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean hasSmsApp(Context context){
        Uri uri = Uri.parse("smsto:");
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // Checks whether any activity can handle a SENDTO intent with the smsto scheme.
        List activities = context.getPackageManager().queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static void setWifiLock(Context context, boolean status){

        // The lock is created once and reused; if no WifiManager is available, the method does
        // nothing.
        if(wifiLock == null) {
            WifiManager wm = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
            if(wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Trans-Logger-B");
                // With reference counting, each acquire needs its own release; a single false call
                // releases one count only.
                wifiLock.setReferenceCounted(true);
            }
        }

        if(wifiLock != null) {
            if (status) {
                wifiLock.acquire();
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public static double dpToPx(Context c, float dp) {
        Resources r = c.getResources();

        // Scales by display density; with density 2.0, 16 dp gives 32.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void removeWifiNetworks(WifiManager manager, String ssid){

        List<WifiConfiguration> list = manager.getConfiguredNetworks();
        if(list != null){
            for( WifiConfiguration i : list ) {
                // Unlike removeWifiNetworkBySsid, this removes every match and ignores the results
                // of removeNetwork.
                if (i.SSID != null && i.SSID.replace("\"", "").compareTo(ssid) == 0) {
                    manager.removeNetwork(i.networkId);
                    AppLog.log("remove network "+ssid);
                }
            }
        }
    }

    public static void scanMediaFile(Context context, File file){
        // Passing null MIME types lets the scanner infer them from the file, and no completion
        // callback is set.
        MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null,null);
    }

    public static String formatDuration(long seconds){
        // For example, 125 gives "2min. 5sek." and 59 gives "59sek.".
        long s = (seconds % 60);
        long m = (seconds / 60);

        if(m>0){
            return String.format("%dmin. %dsek.", m, s);
        } else {
            return String.format("%dsek.", s);
        }
    }

    public static void setBluetoothEnabled(Context context, boolean status){

        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = mBluetoothManager.getAdapter();

        if (mAdapter != null) {
            // The adapter is toggled only when its current state differs from the requested one;
            // devices without an adapter are skipped.
            if (!mAdapter.isEnabled() && status) {
                mAdapter.enable();
            } else if (mAdapter.isEnabled() && !status) {
                mAdapter.disable();
            }
        }
    }

    // sets a static IP configuration through hidden framework APIs via reflection
    public static void configureStaticIp(WifiManager wifiManager, WifiConfiguration config, InetAddress ip, int prefix, InetAddress gateway, InetAddress[] dns)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        final String ipAssignment = "STATIC";

        final String ipConfiguration = "android.net.IpConfiguration$IpAssignment";
        // Looks up the STATIC constant of the hidden IpAssignment enum by name and sets it on the
        // configuration through invokeMethod.
        Enum enum_ = Enum.valueOf((Class<Enum>) Class.forName(ipConfiguration), ipAssignment);
        DeviceUtils.invokeMethod(config, "setIpAssignment", new String[]{ipConfiguration}, new Object[]{enum_});

        final String staticIpconf = "android.net.StaticIpConfiguration";
        // Builds an empty StaticIpConfiguration with its no-argument constructor, then fills its
        // fields directly.
        Object strIpConfiguration = Class.forName(staticIpconf).getConstructor(new Class[]{}).newInstance(new Object[]{});

        Constructor<?> laConstructor = Class.forName("android.net.LinkAddress").getConstructor(new Class[]{InetAddress.class, int.class});
        Object linkAddress = laConstructor.newInstance(ip, prefix);

        Field ipAddress = Class.forName(staticIpconf).getDeclaredField("ipAddress");
        // Fields are set without setAccessible, so they must be accessible as they stand, or an
        // IllegalAccessException reaches the caller.
        ipAddress.set(strIpConfiguration, linkAddress);

        Field gatewayAddr = Class.forName(staticIpconf).getDeclaredField("gateway");
        gatewayAddr.set(strIpConfiguration, gateway);

        ArrayList<InetAddress> dnsServers = (ArrayList<InetAddress>) Class.forName(staticIpconf).getDeclaredField("dnsServers").get(strIpConfiguration);
        // The existing DNS list is cleared, and each given server is then appended in order to the
        // same list object.
        dnsServers.clear();
        for (int i=0; i<dns.length; ++i) {
            dnsServers = (ArrayList<InetAddress>) Class.forName(staticIpconf).getDeclaredField("dnsServers").get(strIpConfiguration);

            dnsServers.add(dns[i]);
        }

        DeviceUtils.invokeMethod(config, "setStaticIpConfiguration", new String[]{staticIpconf}, new Object[]{strIpConfiguration});
        // Stores the edited configuration and persists the saved network list.
        wifiManager.updateNetwork(config);
        wifiManager.saveConfiguration();

    }

    public static void showSnackbar(Context context, View view, int message){
        String str = context.getString(message);
        // The bar is created with LENGTH_LONG, and then its duration is set to indefinite, so it
        // stays until it is dismissed or replaced; message is a string resource id.
        Snackbar bar = Snackbar.make(view, str, Snackbar.LENGTH_LONG);
        bar.setDuration(Snackbar.LENGTH_INDEFINITE);
        ((TextView) bar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.WHITE);
        bar.show();
    }

}
