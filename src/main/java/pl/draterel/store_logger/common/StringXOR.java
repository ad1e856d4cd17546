/*
 * Turns text into Base64 by XORing its bytes with a repeating key; decode runs the steps in
 * reverse, so the same key restores the text.
 */
package pl.draterel.store_logger.common;

import android.util.Base64;

public class StringXOR {
    public String encode(String s, String key) {
        return base64Encode(xorWithKey(s.getBytes(), key.getBytes()));
    }

    public String decode(String s, String key) {
        return new String(xorWithKey(base64Decode(s), key.getBytes()));
    }

    private byte[] xorWithKey(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            // The key repeats: with a 3-byte key, data byte 4 uses key byte 1.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    private byte[] base64Decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    private String base64Encode(byte[] bytes) {
        return new String(Base64.encode(bytes, Base64.DEFAULT));
    }
}
