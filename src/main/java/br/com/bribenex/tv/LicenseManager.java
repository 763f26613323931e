/*
 * Keeps a device-bound, time-limited subscription in private SharedPreferences: an expiry
 * timestamp, the nonces already redeemed, and the last time the clock was seen. A release key
 * names a duration, a nonce, a device ID and a signature, and ativarChave checks these against
 * getDeviceId and gerarAssinatura before extending the stored expiry. isAssinaturaValida reports
 * whether that expiry is still ahead, while the getTempoRestante methods and
 * getDataValidadeFormatada turn the same timestamp into display values. All methods share one
 * preference file, so a successful activation is seen by the next check.
 */
package br.com.bribenex.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LicenseManager {
    /**
     * These key names locate stored data, so renaming any of them makes existing values
     * unreadable.
     */
    private static final String PREF_NAME = "BribenexTvLicencaPrefs";
    private static final String KEY_EXPIRY = "license_expiry";
    private static final String KEY_USED_NONCES = "used_nonces";
    private static final String KEY_TRIAL_INIT = "trial_initialized";
    private static final String KEY_LAST_TIME = "last_seen_timestamp";

    /**
     * Mixed into every signature payload, so keys signed with a different value fail verification.
     */
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String CHAVE_PIX = "11900000000";
    public static final String WHATSAPP_CONTATO = "5511900000000";
    public static final String VALOR_MENSAL = "R$ 5,00";

    /**
     * The long literal keeps the later multiplications in long arithmetic; DIA_MS works out to
     * 86,400,000.
     */
    private static final long HORA_MS = 3600 * 1000L;
    private static final long DIA_MS = 24 * HORA_MS;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps only the first three MD5 bytes as six hex characters, so a digest starting 0x0A 0xFF
     * 0x10 gives "0AFF10", because %02X pads to two digits and prints negative bytes unsigned. A
     * null or blank ANDROID_ID is replaced by fixed text, so every such device gets the same ID.
     */
    public static String getDeviceId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.trim().isEmpty()) androidId = "DEVICE_FALLBACK_ID";
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(androidId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                hex.append(String.format("%02X", hash[i]));
            }
            return hex.toString().toUpperCase(Locale.US);
        } catch (Exception e) {
            return "ORC101";
        }
    }

    /**
     * Runs only once, because the flag is set in the same edit, and it stores an expiry of 0, so
     * no time is granted until a key is activated.
     */
    public static void inicializarTrialSeNecessario(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (!prefs.getBoolean(KEY_TRIAL_INIT, false)) {
            prefs.edit()
                 .putBoolean(KEY_TRIAL_INIT, true)
                 .putLong(KEY_EXPIRY, 0)
                 .putLong(KEY_LAST_TIME, System.currentTimeMillis())
                 .apply();
        }
    }

    public static boolean isAssinaturaValida(Context context) {
        // Runs first so KEY_LAST_TIME is already seeded on the first call.
        inicializarTrialSeNecessario(context);
        SharedPreferences prefs = getPrefs(context);
        long expiry = prefs.getLong(KEY_EXPIRY, 0);
        long now = System.currentTimeMillis();
        long lastTime = prefs.getLong(KEY_LAST_TIME, 0);

        // Clock moved back more than 24 days since the last check: treat as invalid.
        if (now < lastTime - 24 * DIA_MS) return false;
        // Reached only when the clock check passes, so while the clock stays set back, lastTime is
        // not moved and every check keeps failing.
        prefs.edit().putLong(KEY_LAST_TIME, now).apply();
        return now < expiry;
    }

    /**
     * Does not initialise; a missing expiry reads as 0 and gives 0.
     */
    public static long getTempoRestanteMs(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long expiry = prefs.getLong(KEY_EXPIRY, 0);
        long now = System.currentTimeMillis();
        if (now >= expiry) return 0;
        return expiry - now;
    }

    public static long getTempoRestanteDias(Context context) {
        long ms = getTempoRestanteMs(context);
        if (ms <= 0) return 0;
        // Counts a partial day as a whole one: 36 hours gives 1 + 1 = 2, exactly 24 hours also
        // gives 2, and 1 ms gives 1.
        return (ms / DIA_MS) + 1;
    }

    public static String getTempoRestanteFormatado(Context context) {
        long ms = getTempoRestanteMs(context);
        if (ms <= 0) return "Expirado";
        // For 53 h 30 min, dias=2 and horas=5, so it gives "2d 5h" and drops the minutes; 48 h 30
        // min gives "2d 30min", 3 h gives "3 hora(s)", and under a minute gives "0 min".
        long totalHoras = ms / HORA_MS;
        long dias = totalHoras / 24;
        long horas = totalHoras % 24;
        long minutos = (ms % HORA_MS) / (60 * 1000);
        if (dias > 0 && horas > 0) return dias + "d " + horas + "h";
        if (dias > 0) return minutos > 0 ? (dias + "d " + minutos + "min") : (dias + " dias");
        if (horas > 0) return minutos > 0 ? (horas + "h " + minutos + "min") : (horas + " hora(s)");
        return minutos + " min";
    }

    public static String getDataValidadeFormatada(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long expiry = prefs.getLong(KEY_EXPIRY, 0);
        if (expiry <= 0) return "Não ativado";
        // Formats in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(expiry));
    }

    /**
     * Applies the same three-byte MD5 truncation as getDeviceId to
     * "duracao-nonce-deviceId-SECRET_KEY", and returns "ERR" if hashing throws.
     */
    public static String gerarAssinatura(String duracao, String nonce, String deviceId) {
        try {
            String payload = duracao + "-" + nonce + "-" + deviceId + "-" + SECRET_KEY;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                hex.append(String.format("%02X", hash[i]));
            }
            return hex.toString().toUpperCase(Locale.US);
        } catch (Exception e) {
            return "ERR";
        }
    }

    public static String gerarAssinatura(int dias, String nonce, String deviceId) {
        return gerarAssinatura(String.valueOf(dias), nonce, deviceId);
    }

    // "<n>H" means hours, a plain number means days; -1 when invalid.
    private static long duracaoEmMs(String d) {
        // A null input becomes empty and fails parsing: "12H" gives 43,200,000, "30" gives
        // 2,592,000,000, and "0H", "" or "X" give -1.
        String s = d == null ? "" : d.trim().toUpperCase(Locale.US);
        if (s.endsWith("H")) {
            Integer h = parseInt(s.substring(0, s.length() - 1));
            return (h == null || h <= 0) ? -1 : h * HORA_MS;
        }
        Integer dias = parseInt(s);
        return (dias == null || dias <= 0) ? -1 : dias * DIA_MS;
    }

    private static Integer parseInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return null; }
    }

    // Key format: DURATION-NONCE-DEVICEID-SIGNATURE
    public static boolean ativarChave(Context context, String chave) {
        if (chave == null) return false;
        // Uppercasing makes every field case-insensitive and stores the nonce uppercase. split
        // drops trailing empty strings, so "30-N-ID-" has three parts and is rejected.
        String[] parts = chave.trim().toUpperCase(Locale.US).split("-");
        if (parts.length != 4) return false;
        try {
            String duracao = parts[0];
            String nonce = parts[1];
            String deviceChave = parts[2];
            String assinatura = parts[3];

            long msBonus = duracaoEmMs(duracao);
            if (msBonus < 0) return false;

            String currentDeviceId = getDeviceId(context);
            if (!currentDeviceId.equalsIgnoreCase(deviceChave)) return false;

            // The signature is recomputed from the uppercased duration text, so "12h" and "12H"
            // sign the same.
            String esperada = gerarAssinatura(duracao, nonce, deviceChave);
            if (!esperada.equalsIgnoreCase(assinatura)) return false;

            SharedPreferences prefs = getPrefs(context);
            Set<String> used = prefs.getStringSet(KEY_USED_NONCES, new HashSet<String>());
            // Each nonce redeems only once on this device.
            if (used.contains(nonce)) return false;

            long now = System.currentTimeMillis();
            long currentExpiry = prefs.getLong(KEY_EXPIRY, 0);
            // Time stacks: with 5 days left, a "30" key ends 35 days from now, while an expired
            // licence gets now plus 30 days.
            long base = Math.max(now, currentExpiry);
            long newExpiry = base + msBonus;

            // A copy is written because the set returned by getStringSet must not be modified in
            // place.
            Set<String> nextUsed = new HashSet<>(used);
            nextUsed.add(nonce);

            // Expiry, nonce and last-seen time go in one edit, and refreshing the last-seen time
            // makes the clock check in isAssinaturaValida start from this activation.
            prefs.edit()
                 .putLong(KEY_EXPIRY, newExpiry)
                 .putStringSet(KEY_USED_NONCES, nextUsed)
                 .putLong(KEY_LAST_TIME, now)
                 .apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
