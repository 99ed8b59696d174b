/*
 * Handles the coach card's buttons by the kind fixed at construction.
 */
package keyboard.dock;

import android.view.View;

import app.listeners2.ServiceTaskRunnable;

/** Taps on the coach-mark card's next, skip and action buttons. */
public final class TourClickListener implements View.OnClickListener {
    public final int action;
    public final DockCoach tour;

    public TourClickListener(DockCoach dockCoach, int i) {
        this.action = i;
        this.tour = dockCoach;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 advances, finishing on the last step; kind 1 ends the tour from any step with the
        // same flag and onFinish call as nextStep's end; any other kind runs onAction then
        // advances, and showStep wires that kind only when onAction exists.
        switch (this.action) {
            case 0:
                this.tour.nextStep();
                return;
            case 1:
                DockCoach dockCoach = this.tour;
                dockCoach.hideTour();
                dockCoach.prefs.edit().putBoolean("dockCoachDone", true).apply();
                ServiceTaskRunnable serviceTaskRunnable = dockCoach.onFinish;
                if (serviceTaskRunnable != null) {
                    serviceTaskRunnable.run();
                    return;
                }
                return;
            default:
                this.tour.onAction.run();
                this.tour.nextStep();
                return;
        }
    }
}
