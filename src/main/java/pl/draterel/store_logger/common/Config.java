package pl.draterel.store_logger.common;

/**
 * Klasa konfiguracyjna przechowująca globalne parametry aplikacji.
 */
public class Config {
    // Globalna nazwa.
    public static String name = null;
    // Identyfikator GUID.
    public static String GUID = "guid_9";
    // Klucz szyfrowania/bezpieczeństwa.
    public static String KEY = "YOUR_KEY_HERE";

    // Domyślne porty komunikacji.
    public static final String DEFAULT_PORT = "2000";
    /**
     * Ports are kept as strings, so they must be parsed before use as numbers.
     */
    public static final String DEFAULT_LBX_PORT = "19522";

    // Interwał sprawdzania połączenia Wi-Fi (60 sekund).
    public static final int WIFI_CHECK_TIME = 60000;

    // Limity temperatury dla urządzeń BLE.
    public static final int MAX_TEMP_BLE = 100;
    /**
     * BLE devices use a narrower range than the general MIN_TEMP/MAX_TEMP pair below.
     */
    public static final int MIN_TEMP_BLE = -20;

    // Domyślna liczba urządzeń.
    public static final int DEFAULT_DEVICES_COUNT = 4;
    // Maksymalna liczba urządzeń.
    public static final int MAX_DEVICES = 15;

    // Ogólne limity temperatury.
    public static final int MAX_TEMP = 250;
    public static final int MIN_TEMP = -100;

    // Klucze do przechowywania danych w SharedPreferences.
    public static String LAST_TRACK_ID = "lastTrackId"; // Ostatni identyfikator trasy.

    // Predefiniowane znaczniki czasu (UNIX timestamp).
    public static final int TIME_DEF_2012 = 1325376000; // 1 stycznia 2012.
    /**
     * Values are UNIX seconds, not milliseconds.
     */
    public static final int TIME_DEF_2015 = 1420070400; // 1 stycznia 2015.

    // Parametry wersji testowej.
    public static final int LBX_END_TRIAL = 3;
}
