package app.model;

public final class DecodePolicy {
    public final int cores;
    public final long clockMhz;
    public final boolean charging;
    public final boolean powerSaver;

    /**
     * The battery percentage is accepted but not stored.
     */
    public DecodePolicy(int cores, long clockMhz, boolean charging, boolean powerSaver, float batteryPct) {
        this.cores = cores;
        this.clockMhz = clockMhz;
        this.charging = charging;
        this.powerSaver = powerSaver;
    }

    // 0, 1 or 2 extra decode threads; only while charging, outside power saver, on capable devices.
    public int decodeThreads() {
        if (powerSaver || !charging) {
            return 0;
        }
        if (clockMhz != 0 && clockMhz < 2800) {
            return 0;
        }
        int cores = this.cores;
        if (cores <= 4) {
            return 0;
        }
        return clockMhz >= 5500 && cores >= 8 ? 2 : 1;
    }
}
