package app.model;

public final class DecodePolicy {
    public final int cores;
    public final long totalRamMb;
    public final boolean armDevice;
    public final boolean lowRamDevice;

    /**
     * The measured real-time factor is accepted but not stored.
     */
    public DecodePolicy(int cores, long totalRamMb, boolean armDevice, boolean lowRamDevice, float rtf) {
        this.cores = cores;
        this.totalRamMb = totalRamMb;
        this.armDevice = armDevice;
        this.lowRamDevice = lowRamDevice;
    }

    // 0, 1 or 2 extra decode threads; only on ARM devices that are not low-RAM, with enough memory and cores.
    public int decodeThreads() {
        if (lowRamDevice || !armDevice) {
            return 0;
        }
        if (totalRamMb != 0 && totalRamMb < 2800) {
            return 0;
        }
        int cores = this.cores;
        if (cores <= 4) {
            return 0;
        }
        return totalRamMb >= 5500 && cores >= 8 ? 2 : 1;
    }
}
