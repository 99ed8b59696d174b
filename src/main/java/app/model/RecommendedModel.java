package app.model;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Result of {@link #recommend(DecodePolicy, int)}: the chosen model and the string resource of the reason shown with it.
 */
public final class RecommendedModel {
    /** Supported language codes. */
    public static final HashSet<String> SUPPORTED_LANGUAGES = new HashSet<>(Arrays.asList(
            "bg", "hr", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "hu",
            "it", "lv", "lt", "mt", "pl", "pt", "ro", "sk", "sl", "es", "sv", "ru", "uk"));

    public final ModelInfo model;
    public final int labelRes;

    public RecommendedModel(ModelInfo model, int labelRes) {
        this.model = model;
        this.labelRes = labelRes;
    }

    /**
     * Recommends {@code tflite-small-full} when it fits the device's memory,
     * otherwise {@code tflite-base-topworld}.
     */
    public static RecommendedModel recommend(DecodePolicy policy, int labelRes) {
        // If neither id is registered, ofModelId throws rather than returning null.
        return ofModelId(fitsMemory(policy, "tflite-small-full") ? "tflite-small-full" : "tflite-base-topworld", labelRes);
    }

    /** True iff the model's size in MB plus a 50% margin fits the memory limit of {@code policy}.
     *  An unknown model never fits; a limit of 0 (unknown) always fits. */
    public static boolean fitsMemory(DecodePolicy policy, String modelId) {
        ModelInfo m = ModelRegistry.find(modelId);
        if (m == null) return false;
        long avail = policy.totalRamMb;
        if (avail == 0L) return true;  // unknown limit — assume fine
        // Example: a 100 MB model needs 150; fractional MB are truncated after the margin is
        // applied.
        long needed = (long) (m.sizeBytes / (1024.0 * 1024.0) * 1.5);
        return needed <= avail;
    }

    /** Builds a recommendation for a registered model id; throws if the id is unknown. */
    public static RecommendedModel ofModelId(String modelId, int labelRes) {
        ModelInfo m = ModelRegistry.find(modelId);
        // Failing here surfaces a missing registry entry immediately instead of passing a null
        // model on.
        if (m == null) throw new IllegalStateException("recommended model id not in registry: " + modelId);
        return new RecommendedModel(m, labelRes);
    }
}
