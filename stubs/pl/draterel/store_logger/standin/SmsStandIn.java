/*
 * Stand-in for the phone's telephony service, for runs under Robolectric (tests and the start
 * command; robolectric.properties loads it). Robolectric's SmsManager shadow records the messages
 * that the alarms send, but the framework's divideMessage asks a telephony service that the host
 * does not have: this shadow splits the text itself, 67 characters a part.
 */
package pl.draterel.store_logger.standin;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsStandIn extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // Always 67 characters a part; Android fits 160 GSM-7 characters in one.
        for (int i = 0; i < text.length(); i += 67) {
            parts.add(text.substring(i, Math.min(text.length(), i + 67)));
        }
        return parts;
    }
}
