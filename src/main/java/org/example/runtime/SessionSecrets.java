package org.example.runtime;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds sensitive in-memory data during a session only.
 * Passwords are only cached in-memory for the lifetime of the process and
 * are overwritten when {@link #clearAll()} is called.
 */
public final class SessionSecrets {
    private static final Map<String, char[]> pfxPasswords = new ConcurrentHashMap<>();

    private SessionSecrets() {}

    public static void rememberPfxPassword(String thumbprint, char[] password) {
        // Null thumbprint or password is silently ignored.
        if (thumbprint == null || password == null) return;
        // Upper-casing makes thumbprint lookups case-insensitive, and storing a copy keeps the
        // cache independent of the caller's array.
        pfxPasswords.put(thumbprint.toUpperCase(), Arrays.copyOf(password, password.length));
    }

    public static char[] getPfxPassword(String thumbprint) {
        char[] pw = pfxPasswords.get(thumbprint.toUpperCase());
        // Returns a copy so callers can zero their result without erasing the cached entry.
        return pw == null ? null : Arrays.copyOf(pw, pw.length);
    }

    public static void clearAll() {
        // overwrite contents with zeros before clearing
        for (char[] pw : pfxPasswords.values()) {
            Arrays.fill(pw, '\0');
        }
        pfxPasswords.clear();
    }
}
