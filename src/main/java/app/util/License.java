package app.util;

/**
 * A licence key as the Pro screen reads it: its tier ("pro" unlocks Pro) and a hint shown with the Pro status.
 */
public final class License {
    public final String tier;
    public final String hint;

    private License(String tier, String hint) {
        this.tier = tier;
        this.hint = hint;
    }

    /**
     * The licence of a key, or null when the key is not a valid licence. A key is valid only when its signature
     * verifies against the app's verification key; this build holds no such key, so every key is refused.
     */
    public static License parseLicense(String token) {
        return null;
    }
}
