package app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The model catalogue. Channels: 1 multilingual whisper, 2 English-only whisper (each one file, read with the vocab
 * file of {@link #vocabFileName} from the models dir), 3 sherpa-onnx (a folder: tokens.txt with
 * encoder/decoder/joiner for a transducer, or model.onnx for CTC). Files live under the models dir at
 * {@link ModelFile#fileName}; a paid model has {@link ModelInfo#downloaded} set.
 */
public final class ModelRegistry {
    /**
     * Sizes are in decimal megabytes: 250 * MB is 250,000,000 bytes, not 250 * 2^20.
     */
    private static final long MB = 1000L * 1000L;
    /**
     * ModelInfo's English-only argument takes one of these two constants, so MULTILINGUAL is the
     * false value there.
     */
    private static final boolean ENGLISH_ONLY = true;
    private static final boolean MULTILINGUAL = false;

    /** Every model, in the order the catalogue and the fallbacks go through them. */
    public static final List<ModelInfo> models;

    static {
        ArrayList<ModelInfo> list = new ArrayList<>();
        // name, title, channels, file, size, path, languages, English-only, version, quantization, hf repository
        ModelInfo small = new ModelInfo("tflite-small-full", "Whisper Small", 1, "whisper-small.tflite",
                250 * MB, "whisper-small.tflite", 99, MULTILINGUAL, 1, 1, "models/whisper-tflite");
        describe(small, 2, true, "accurate");
        list.add(small);
        ModelInfo base = new ModelInfo("tflite-base-topworld", "Whisper Base", 1, "whisper-base-topworld.tflite",
                80 * MB, "whisper-base-topworld.tflite", 30, MULTILINGUAL, 1, 1, "models/whisper-tflite");
        describe(base, 3, false, "compact");
        list.add(base);
        ModelInfo english = new ModelInfo("tflite-base-en", "Whisper Base English", 2, "whisper-base.en.tflite",
                78 * MB, "whisper-base.en.tflite", 1, ENGLISH_ONLY, 1, 1, "models/whisper-tflite");
        describe(english, 3, false, "compact");
        list.add(english);
        ModelInfo medium = new ModelInfo("tflite-medium-full", "Whisper Medium", 1, "whisper-medium.tflite",
                780 * MB, "whisper-medium.tflite", 99, MULTILINGUAL, 1, 1, "models/whisper-tflite");
        medium.downloaded = true; // paid
        describe(medium, 1, false, "accurate");
        list.add(medium);
        ModelInfo gigaam = new ModelInfo("sherpa-gigaam-ru", "GigaAM Russian", "sherpa-gigaam-ru", Arrays.asList(
                sherpaFile("sherpa-gigaam-ru", "model.int8.onnx", 225 * MB, "models/sherpa-onnx-gigaam-ctc-ru"),
                sherpaFile("sherpa-gigaam-ru", "tokens.txt", 1000, "models/sherpa-onnx-gigaam-ctc-ru")), 1);
        describe(gigaam, 3, false, "accurate");
        list.add(gigaam);
        String parakeetRepo = "models/sherpa-onnx-parakeet-tdt-0.6b-v3";
        ModelInfo parakeet = new ModelInfo("sherpa-parakeet-v3", "Parakeet v3", "sherpa-parakeet-v3", Arrays.asList(
                sherpaFile("sherpa-parakeet-v3", "encoder.int8.onnx", 622 * MB, parakeetRepo),
                sherpaFile("sherpa-parakeet-v3", "decoder.int8.onnx", 12 * MB, parakeetRepo),
                sherpaFile("sherpa-parakeet-v3", "joiner.int8.onnx", 6 * MB, parakeetRepo),
                sherpaFile("sherpa-parakeet-v3", "tokens.txt", 94 * 1000, parakeetRepo)), 25);
        describe(parakeet, 2, true, "accurate", "punctuation");
        list.add(parakeet);
        // Callers cannot add to or reorder the list. Its order is the one the catalogue and the
        // fallbacks rely on.
        models = Collections.unmodifiableList(list);
    }

    private ModelRegistry() {}

    private static void describe(ModelInfo model, int speedTier, boolean recommended, String... tags) {
        model.speedTier = speedTier;
        model.recommended = recommended;
        // Keeps the varargs array as passed. Each call builds a new one, so no two models share
        // it.
        model.tags = tags;
    }

    private static ModelFile sherpaFile(String folder, String name, long size, String hfRepo) {
        // E.g. ("sherpa-parakeet-v3", "tokens.txt") gives fileName "sherpa-parakeet-v3/tokens.txt"
        // and modelPath "sherpa-parakeet-v3", so remoteName() is "tokens.txt".
        return new ModelFile(folder + "/" + name, folder, size, hfRepo);
    }

    /** The model with this name, or null. */
    public static ModelInfo find(String name) {
        for (ModelInfo model : models) {
            // Every catalogue name is a literal, so a null or unknown name matches none and ends
            // in null.
            if (model.name.equals(name)) {
                return model;
            }
        }
        return null;
    }

    /** The vocab file a whisper model reads beside its model file (an app asset copied to the models dir). */
    public static String vocabFileName(ModelInfo model) {
        // Every channel but 2 maps to the multilingual file, channel 3 included. filesFor keeps
        // channel 3 from asking for it.
        return model.channels == 2 ? "filters_vocab_en.bin" : "filters_vocab_multilingual.bin";
    }

    /** The app assets the model's engine reads besides its downloaded files: the vocab file for whisper models. */
    public static List<String> filesFor(ModelInfo model) {
        // Sherpa folders carry their own tokens.txt, so they need no app asset.
        if (model.channels == 3) {
            return Collections.emptyList();
        }
        return Collections.singletonList(vocabFileName(model));
    }
}
