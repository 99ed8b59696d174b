package app.model;

/** One file of a model: where it lives under the models dir and where the download sources hold it. */
public final class ModelFile {
    /** Path under the models dir, e.g. "whisper-small.tflite" or "sherpa-gigaam-ru/tokens.txt". */
    public final String fileName;
    /** The path of the model this file belongs to ({@link ModelInfo#path}): the file itself or its folder. */
    public final String modelPath;
    public final long sizeBytes;
    /** Repository of the "hf" source that holds the file under its own name (the last part of fileName). */
    public final String hfRepo;

    public ModelFile(String fileName, String modelPath, long sizeBytes, String hfRepo) {
        this.fileName = fileName;
        this.modelPath = modelPath;
        this.sizeBytes = sizeBytes;
        this.hfRepo = hfRepo;
    }

    /** The file's own name, without the model's folder. */
    public String remoteName() {
        // lastIndexOf gives -1 when there is no slash, so a top-level name such as
        // "whisper-small.tflite" comes back whole.
        return fileName.substring(fileName.lastIndexOf('/') + 1);
    }
}
