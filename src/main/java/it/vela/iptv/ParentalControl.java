/*
 * Keeps a 4-to-6-digit PIN as a salted PBKDF2-HMAC-SHA256 hash in private SharedPreferences and
 * flags channels whose group or name holds a restricted term. The enabled flag can only read true
 * once setPin has stored a hash, because setEnabled and enabled both check configured. verify runs
 * the derivation again with the stored salt and compares the bytes with MessageDigest.isEqual.
 */
package it.vela.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class ParentalControl {
    private static final String PREFS = "vela_parental";
    private static final String HASH = "hash";
    private static final String SALT = "salt";
    private static final String ENABLED = "enabled";
    private static final int ITERATIONS = 120_000;
    private static final int KEY_BITS = 256;
    /**
     * Terms are lowercase and unaccented because they are matched against the output of normalize.
     */
    private static final String[] RESTRICTED = {"adult", "adulti", "xxx", "18+", "porn", "porno", "erotic", "erotico", "erotica", "hardcore", "playboy", "hustler", "sex"};

    static boolean configured(Context context) {
        return !prefs(context).getString(HASH, "").isEmpty();
    }

    static boolean enabled(Context context) {
        return configured(context) && prefs(context).getBoolean(ENABLED, false);
    }

    static void setEnabled(Context context, boolean enabled) {
        // Asking to enable before a PIN exists stores false.
        prefs(context).edit().putBoolean(ENABLED, enabled && configured(context)).apply();
    }

    static void setPin(Context context, String pin) throws Exception {
        validate(pin);
        // A fresh 16-byte salt on each call means the same PIN gives a different hash; the salt
        // and hash are written together.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(pin, salt);
        prefs(context).edit()
                .putString(SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .putBoolean(ENABLED, true)
                .apply();
    }

    static boolean verify(Context context, String pin) {
        try {
            validate(pin);
            SharedPreferences prefs = prefs(context);
            byte[] salt = Base64.decode(prefs.getString(SALT, ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString(HASH, ""), Base64.NO_WRAP);
            // Missing preferences decode to empty arrays and give false. isEqual compares the
            // whole arrays in time that does not depend on where they differ.
            return salt.length > 0 && expected.length > 0 && MessageDigest.isEqual(expected, derive(pin, salt));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean restricted(Channel channel) {
        // Group and name are checked as one string, so a term in either one matches.
        String text = normalize(channel.group + " " + channel.name);
        for (String term : RESTRICTED) if (text.contains(term)) return true;
        return false;
    }

    private static void validate(String pin) {
        // Accepts ASCII digits only: "12345" passes, while "123" and "1234567" throw. setPin
        // passes the exception to its caller.
        if (pin == null || !pin.matches("[0-9]{4,6}")) throw new IllegalArgumentException("Il PIN deve contenere da 4 a 6 cifre.");
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // 120,000 iterations and a 256-bit key, so each hash is 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // The spec's password copy is wiped even when derivation throws.
            spec.clearPassword();
        }
    }

    private static String normalize(String text) {
        // NFD followed by mark removal turns "Erótico" into "erotico".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private ParentalControl() {}
}
