package app.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Static metadata for one model. */
public final class ModelInfo {
    public final String name;
    /** Fallback title used when no string resource is set. */
    public final String description;
    /** Optional string-resource id; 0 => use {@link #description} verbatim. Resolved in {@link #resolveTitle}. */
    public int resourceId;
    public final int channels;
    /** File size in bytes (single-file) or total across all files (multi-file). */
    public final long sizeBytes;
    /** The model's path under the models dir, what the engine opens: its file (whisper) or its folder (sherpa). */
    public final String path;
    /** Download targets — one entry for single-file models, many for multi-file. */
    public final List<ModelFile> files;
    /** True for a paid model: it needs a licence (ModelDownloadManager.hasLicence) to be selected or imported. */
    public boolean downloaded;
    /** Number of languages the model transcribes (the catalogue's "%d languages"). */
    public final int languageCount;
    /** True for an English-only model; the engine gets its negation as the multilingual flag. */
    public final boolean englishOnly;
    public final int version;
    public final int quantization;
    /** {@code true} for models of 500 MB or more, or whose name contains "medium" or "large". */
    public final boolean large;
    /** 1 slow, 2 medium, 3 fast on a typical phone; set by the registry. */
    public int speedTier;
    /** Short badges shown after the speed, e.g. "accurate"; set by the registry. */
    public String[] tags = new String[0];
    /** Marked as a good first choice in the catalogue; set by the registry. */
    public boolean recommended;

    public ModelInfo(String name,
                     String description,
                     int channels,
                     String filename,
                     long sizeBytes,
                     String path,
                     int languageCount,
                     boolean englishOnly,
                     int version,
                     int quantization,
                     String hfRepo) {
        this.name = name;
        this.description = description;
        this.channels = channels;
        this.sizeBytes = sizeBytes;
        this.path = path;
        // The single file reuses the model's path and size, so sizeBytes always equals that
        // file's size.
        this.files = Collections.singletonList(new ModelFile(filename, path, sizeBytes, hfRepo));
        this.languageCount = languageCount;
        this.englishOnly = englishOnly;
        this.version = version;
        this.quantization = quantization;
        // The 500 MB threshold is 500 * 1024 * 1024 = 524,288,000 bytes; the L suffix keeps the
        // product in long arithmetic.
        this.large = sizeBytes >= 500L * 1024 * 1024
                || name.contains("medium") || name.contains("large");
    }

    /** Multi-file variant: the size is the sum of all file sizes. */
    public ModelInfo(String name, String description, String path,
                     List<ModelFile> files, int languageCount) {
        this.name = name;
        this.description = description;
        this.channels = 3;
        long total = 0;
        // An empty list gives a total of 0; the sum is not guarded against overflow.
        for (ModelFile f : files) total += f.sizeBytes;
        this.sizeBytes = total;
        this.path = path;
        // Copying before wrapping means later changes to the caller's list do not reach this
        // model.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.languageCount = languageCount;
        this.englishOnly = false;
        this.version = 1;
        this.quantization = 3;
        // Multi-file models are never marked large, whatever their summed size or name.
        this.large = false;
    }

    /** Resolves {@link #resourceId} (preferred) or falls back to {@link #description}. */
    public final String resolveTitle(Context context) {
        // A nonzero id must name an existing string resource, or getString throws.
        return resourceId != 0 ? context.getString(resourceId) : description;
    }

    /** True when the engine can translate with this model: models of type 3 and English-only models cannot. */
    public final boolean canTranslate() {
        return channels != 3 && !englishOnly;
    }
}
