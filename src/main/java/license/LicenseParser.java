package license;

import core.LicenseInfo;

/** Reads a licence key offline. */
public final class LicenseParser {
    /**
     * No instances; only the static parse is used.
     */
    private LicenseParser() {}

    /**
     * The licence of a key, or null when the key is not a valid licence. A key is valid only when its signature
     * verifies against the app's verification key; this build holds no such key, so every key is refused.
     */
    public static LicenseInfo parse(String token) {
        return null;
    }
}
