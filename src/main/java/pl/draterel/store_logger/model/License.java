/*
 * Turns a stored licence key into readable fields and a validity code. The constructor reads "key"
 * from the private "license" preferences and passes it to the native stringFromJNI. It decodes the
 * returned bytes as Cp1250 and hands the text to parseLicense. checkStatus and the date getters
 * then work only from the fields parseLicense filled.
 */
package pl.draterel.store_logger.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import pl.draterel.store_logger.R;

public class License
{
    public Context context;
    public String productType;
    public long issuedAt;
    public long expiresAt;
    public String systemId;
    public String holderName;
    public String holderContact;
    public String seatCount;
    public boolean migrated;
    public String previousSystemId;

    static
    {
		// The native library is not shipped; without it no key can be decoded, so every key is
		// refused (see the constructor) and the fields keep their defaults.
		try
		{
			System.loadLibrary("auth");
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
    }

    public License(Context context)
    {
        this.context = context;
        // With no "key" entry nothing is parsed, and the fields stay null, zero or false.
        SharedPreferences sp = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        if (sp.contains("key"))
        {
			try
			{
				parseLicense(new String(stringFromJNI(sp.getString("key", "")), "Cp1250"));
			}
            catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (UnsatisfiedLinkError e)
			{
				e.printStackTrace();
			}
        }
    }

    /**
     * Returns 0 when there is no key (unless checkOnle is set) or no match, -1 when expired, and
     * -3 when the seat count is missing. Returns 1 for product "trans-logger-b" when the licence
     * is migrated, or when systemId equals the stored "systemId" preference.
     */
    public int checkStatus(boolean checkOnle)
    {
        SharedPreferences sp = context.getSharedPreferences("license", Context.MODE_PRIVATE);
        if (!checkOnle && !sp.contains("key")) return 0;
        String systemIdStored = sp.getString("systemId", "");
        // expiresAt counts seconds and 0 means no expiry, so the check is skipped for 0.
        if (expiresAt > 0)
        {
            if (expiresAt < System.currentTimeMillis() / 1000) return -1;
        }
        // The literal text "null" in the key counts as a missing seat count.
        if (seatCount == null || seatCount.compareTo("null") == 0) return -3;
		if (!migrated)
		{
			if (productType.compareTo("trans-logger-b") == 0)
			{
				if (systemId.compareTo(systemIdStored) == 0) return 1;
			}
		}
        else
        {
            // A migrated licence has an empty systemId, so only the product is checked.
            if (productType.compareTo("trans-logger-b") == 0) return 1;
        }
        return 0;
    }

    public String getIssuedDateText()
    {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(issuedAt * 1000));
    }

    public String getExpiryDateText()
    {
        if (expiresAt == 0) return context.getString(R.string.text_perpetual);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(expiresAt * 1000));
    }

    /**
     * Splits on '#' and assigns tokens by position: 0 issued, 1 expiry, 2 product, 4 system id, 5
     * holder name, 6 holder contact, 7 seat count, 8 migrated flag. Position 3 and anything past 8
     * are ignored. StringTokenizer skips empty tokens, so an empty field shifts every later value
     * one place left.
     */
    public final void parseLicense(String s)
    {
        int pos = 0;
        StringTokenizer tokenizer = new StringTokenizer(s, "#");
        while (tokenizer.hasMoreElements())
        {
            String item = (String)tokenizer.nextElement();
            switch (pos)
            {
                case 0:
                    issuedAt = Long.parseLong(item);
                    break;
                case 1:
                    expiresAt = Long.parseLong(item);
                    break;
                case 2:
                    productType = item;
                    break;
                case 4:
                    systemId = item;
                    break;
                case 5:
                    holderName = item;
                    break;
                case 6:
                    holderContact = item;
                    break;
                case 7:
                    seatCount = item;
                    break;
                case 8:
                    migrated = (Integer.parseInt(item) == 1);
                    if (migrated)
                    {
                        // A flag of 1 moves the system id read at position 4 into previousSystemId
                        // and blanks systemId; this relies on position 4 being read before
                        // position 8.
                        previousSystemId = systemId;
                        systemId = "";
                    }
                    break;
            }
            pos++;
        }
    }

    public native byte[] stringFromJNI(String guid);
}
