package app.model;

/** What an engine is told about the model it loads (TranscriptionEngine.initModel). */
public final class ModelOptions {
    /** False for an English-only model. */
    public final boolean multilingual;

    public ModelOptions(boolean multilingual) {
        this.multilingual = multilingual;
    }
}
