/*
 * Holds the app's connection, proxy, LBX server, e-mail and data-clearing settings as one object.
 * load builds it from the preferences file named after this class and fills in defaults for
 * missing keys. equals lets callers tell whether a set of settings changed. writeToParcel and the
 * Parcel constructor copy the object between components and must keep the same field order.
 * saveGuid writes a guid separately, into a preferences file named GUID.
 */
package pl.draterel.store_logger.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SettingManager implements Parcelable
{
    public int devicesCount;
    public String ssid = "";
    public String password = "";
    public String ip = "";
    public String gateway = "";
    public String port = "";
    public String proxyLogin = "";
    public String proxyPassword = "";
    /**
     * Index into clearValues; load's defaults pair index 5 with the value 3650.
     */
    public int clearType;
    public int clearValue;
    public String lbxIp = "";
    public String lbxPort = "";
    /**
     * Holds guid_9 as loaded, with its dashes removed.
     */
    public String guid;
	public String name;
    public String emailServer;
    public String emailPort;
    public String emailSecurity;
    public String emailUser;
    public String emailPassword;
	public int moduleType;

    /**
     * Retention choices indexed by clearType; load's default clearValue is the last entry.
     */
    public static int[] clearValues =
    {
        1, 7, 14, 30, 90, 3650
    };

    public SettingManager()
    {
    }

    public static String getClassName()
    {
        return SettingManager.class.getName();
    }

    /**
     * Name of the preferences file the settings screen writes; the same file load reads.
     */
    public static String getPreferencesName()
    {
        return getClassName();
    }

    /**
     * Reads each field by its own key, so a key missing from the file yields the default given
     * here rather than the field initializer. lbxIp is read from "ipLBX" and lbxPort from
     * "portLBX".
     */
    public static SettingManager load(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(getClassName(), Context.MODE_MULTI_PROCESS);

        SettingManager settingManager = new SettingManager();

        // A file with no entries gives 4 devices, port "2000", and clearType 5 with clearValue
        // 3650.
        settingManager.devicesCount = sp.getInt("devicesCount", 4);
        settingManager.clearType = sp.getInt("clearType", 5);
        // clearValues.length - 1 is 5, the same index as the default clearType, so the two
        // defaults point at the same entry.
        settingManager.clearValue = sp.getInt("clearValue", clearValues[clearValues.length - 1]);
        // Any stored value other than 0 becomes 1, so moduleType is only 0 or 1 after loading; for
        // example, a stored 7 becomes 1.
        settingManager.moduleType = sp.getInt("moduleType", 1) == 0 ? 0 : 1;
        settingManager.ssid = sp.getString("ssid", "");
        settingManager.password = sp.getString("password", "");
        settingManager.ip = sp.getString("ip", "");
        settingManager.gateway = sp.getString("gateway", "");
        settingManager.port = sp.getString("port", "2000");
        settingManager.proxyLogin = sp.getString("proxyLogin", "");
        settingManager.proxyPassword = sp.getString("proxyPassword", "");
        settingManager.lbxIp = sp.getString("ipLBX", "");
        settingManager.lbxPort = sp.getString("portLBX", "");
        settingManager.emailServer = sp.getString("emailServer", "");
        settingManager.emailPort = sp.getString("emailPort", "");
        settingManager.emailSecurity = sp.getString("emailSecurity", "");
        settingManager.emailUser = sp.getString("emailUser", "");
        settingManager.emailPassword = sp.getString("emailPassword", "");
        // Dashes are stripped, so a stored "ab-12-cd" yields "ab12cd"; a missing key gives "".
        settingManager.guid = sp.getString("guid_9", "").replace("-", "");
        settingManager.name = sp.getString("name", "");
        
		return settingManager;
    }

	/**
	 * Writes to the file named GUID with mode 0, which is a different file from the one load
	 * reads.
	 */
	public static void saveGuid(Context context, String s)
	{
		context.getSharedPreferences("GUID", 0).edit().putString("guid_9", s).apply();
	}
	
    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        else if (!(object instanceof SettingManager))
            return false;

        SettingManager o = (SettingManager)object;
        if (devicesCount != o.devicesCount) return false;
        if (clearType != o.clearType) return false;
        if (moduleType != o.moduleType) return false;
        // Each string check is null-safe: null matches only null, and otherwise String.equals
        // decides.
        if (ssid != null ? !ssid.equals(o.ssid) : o.ssid != null) return false;
        if (password != null ? !password.equals(o.password) : o.password != null) return false;
        if (ip != null ? !ip.equals(o.ip) : o.ip != null) return false;
        if (gateway != null ? !gateway.equals(o.gateway) : o.gateway != null) return false;
        if (port != null ? !port.equals(o.port) : o.port != null) return false;
        if (proxyLogin != null ? !proxyLogin.equals(o.proxyLogin) : o.proxyLogin != null) return false;
        if (proxyPassword != null ? !proxyPassword.equals(o.proxyPassword) : o.proxyPassword != null) return false;
        if (lbxIp != null ? !lbxIp.equals(o.lbxIp) : o.lbxIp != null) return false;
        if (lbxPort != null ? !lbxPort.equals(o.lbxPort) : o.lbxPort != null) return false;
		if (emailServer != null ? !emailServer.equals(o.emailServer) : o.emailServer != null) return false;
        if (emailPort != null ? !emailPort.equals(o.emailPort) : o.emailPort != null) return false;
		// an empty security setting on the other side is treated as "0"
		String otherSecurity = TextUtils.equals(o.emailSecurity, "") ? "0" : o.emailSecurity;
        if (emailSecurity != null ? !emailSecurity.equals(otherSecurity) : otherSecurity != null) return false;
        if (emailUser != null ? !emailUser.equals(o.emailUser) : o.emailUser != null) return false;
		if (name != null ? !name.equals(o.name) : o.name != null) return false;
        if (emailPassword != null ? !emailPassword.equals(o.emailPassword) : o.emailPassword != null) return false;

		return true;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcel values carry no names, so this order must match the Parcel constructor exactly. A new
     * field goes in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(devicesCount);
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(ip);
        dest.writeString(gateway);
        dest.writeString(port);
        dest.writeString(proxyLogin);
        dest.writeString(proxyPassword);
        dest.writeString(lbxIp);
        dest.writeString(lbxPort);
        dest.writeString(emailServer);
        dest.writeString(emailPort);
        dest.writeString(emailSecurity);
        dest.writeString(emailUser);
        dest.writeString(emailPassword);
        dest.writeInt(clearType);
        dest.writeInt(clearValue);
        dest.writeInt(moduleType);
        dest.writeString(guid);
		dest.writeString(name);
    }

    /**
     * Reads in the order writeToParcel wrote: one int, fourteen strings, three ints, then guid and
     * name.
     */
    public SettingManager(Parcel in)
    {
        devicesCount = in.readInt();
        ssid = in.readString();
        password = in.readString();
        ip = in.readString();
        gateway = in.readString();
        port = in.readString();
        proxyLogin = in.readString();
        proxyPassword = in.readString();
        lbxIp = in.readString();
        lbxPort = in.readString();
        emailServer = in.readString();
		emailPort = in.readString();
		emailSecurity = in.readString();
        emailUser = in.readString();
        emailPassword = in.readString();
		clearType = in.readInt();
		clearValue = in.readInt();
		moduleType = in.readInt();
		guid = in.readString();
		name = in.readString();
    }

    /**
     * Lets Android rebuild SettingManager objects and arrays from parcels, such as Intent extras.
     */
    public static final Creator<SettingManager> CREATOR = new Creator<SettingManager>()
    {
        @Override
        public SettingManager createFromParcel(Parcel in)
        {
            return new SettingManager(in);
        }
        @Override
        public SettingManager[] newArray(int size)
        {
            return new SettingManager[size];
        }
    };
}
