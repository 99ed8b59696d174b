package app.dock;

/** One step of the dock's first-run tour (keyboard.dock.DockCoach): the view it points at and its card texts. */
public final class CoachStep {
    /** Id of the view the spotlight rings; a step whose view is missing or hidden is left out. */
    public final int anchorId;
    /**
     * String resources for the card's title and body.
     */
    public final int titleRes;
    public final int bodyRes;
    /** Label of the card's action button (it runs the coach's onAction), or 0 for none. */
    public final int actionRes;

    public CoachStep(int anchorId, int titleRes, int bodyRes, int actionRes) {
        this.anchorId = anchorId;
        this.titleRes = titleRes;
        this.bodyRes = bodyRes;
        this.actionRes = actionRes;
    }
}
