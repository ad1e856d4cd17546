package pl.draterel.store_logger.common;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Narzędzie do parsowania pakietów broadcast ze skanowania BLE, zwraca słownik parametrów na podstawie HEX
 */
public class BroadcastPacketsUtil {

    /**
     * Analizuje ciąg HEX ze skanowania BLE i zwraca słownik parametrów (klucz-wartość)
     * @param hex - ciąg HEX ze skanowania BLE
     * @return słownik parametrów (klucz-wartość)
     */
    public static Dictionary<String, String> GetScanDictionary(String hex) {
        Dictionary<String, String> dictionary = new Hashtable<String, String>();
        int startIndex = 0;
        int offset;
        String param;
        
        // Reads length-prefixed records: the first byte gives the length, which covers the type
        // byte and data. For example "0201060AFF..." gives key "01" with value "06".
        while (true) {
            if (hex.length() <= 0)
                break;
            
            param = hex.substring(0, 2);
            offset = Integer.parseInt(param, 16);
            // A length byte of 0 skips one byte, so padding bytes of zero are passed over.
            if (offset < 1) {
                hex = hex.substring((offset + 1) * 2, hex.length());
            }
            else {
                startIndex = (offset + 1) * 2; // każdy bajt to 2 znaki HEX; +1 na bajt długości
                // A length longer than the rest of the string, or an odd number of hex chars,
                // throws StringIndexOutOfBoundsException to the caller.
                param = hex.substring(2, startIndex);
                // A repeated type key overwrites the earlier value, so only the last record of
                // each type is kept.
                dictionary.put(param.substring(0, 2), param.substring(2));
                hex = hex.substring(startIndex, hex.length());
            }
        }
        
        return dictionary;
    }

    /**
     * Pobiera wartość parametru ze słownika na podstawie klucza, zwraca pustą wartość w przypadku błędu
     * @param hex - ciąg HEX z danymi
     * @param key - klucz parametru do pobrania
     * @return wartość parametru lub "" w razie błędu
     */
    public static String GetScanParam(String hex, String key) {
        try {
            Dictionary<String, String> dictionary = GetScanDictionary(hex);
            // A missing key gives null and throws, and the catch returns "", as it does for bad
            // hex.
            return dictionary.get(key).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
