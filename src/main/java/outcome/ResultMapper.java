package outcome;

/** Maps the keyboard's dictation outcome (1 inserted, 2 saved to history only, 3 neither, 4 nothing heard) to 0..3. */
public final class ResultMapper {
    private ResultMapper() {}

    public static int ordinal(int outcome) {
        // E.g. 1 (inserted) gives 0 and 4 (nothing heard) gives 3.
        return outcome - 1;
    }
}
