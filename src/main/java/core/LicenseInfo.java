package core;

/**
 * A licence key as the Pro screen reads it: its tier ("pro" unlocks Pro) and a hint shown with the Pro status.
 */
public final class LicenseInfo {
    public final String tier;
    public final String hint;

    /**
     * Private: no class but this one can construct a LicenseInfo.
     */
    private LicenseInfo(String tier, String hint) {
        this.tier = tier;
        this.hint = hint;
    }
}
