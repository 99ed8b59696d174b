/*
 * Runs a step-by-step tour over anchorRoot: showStep draws the current step, nextStep advances or
 * ends it, and hideTour undoes whatever a step added. Each showStep starts with hideTour, so the
 * spotlight, the card, the DockTourFrame target and the saved accessibility states belong to one
 * step at a time. Steps whose anchor is missing or not shown are skipped, and reaching the end
 * stores the dockCoachDone flag and runs onFinish. Callers fill steps and leave stepIndex at the
 * starting step before the first showStep; an empty list throws there.
 */
package keyboard.dock;

import app.ui.HighlightRingDrawable;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalor.ime.DockTourFrame;

import java.util.ArrayList;
import java.util.Iterator;

import app.language.AppUtils;
import app.listeners2.ServiceTaskRunnable;
import app.dock.CoachStep;
import com.google.android.material.color.MaterialColors;

/** First-run coach-mark tour for the dock: a spotlight ring around each step's target
 * plus a card. While a step shows, the other children are hidden from accessibility,
 * the card is a labeled pane and its body text is announced. */
public final class DockCoach {
    public final ArrayList<CoachStep> steps = new ArrayList<>();
    public final Context context;
    public final View anchorRoot;
    public final SharedPreferences prefs;
    public final ServiceTaskRunnable onAction;
    public final int tourFlagsA;
    public final int tourFlagsB;
    /**
     * Index of the step on screen; nextStep is the only shown code that changes it, and it
     * advances only while a later step exists.
     */
    public int stepIndex;
    public HighlightRingDrawable spotlight;
    public View tourView;
    /**
     * Parallel to savedAccessibility: entry i here is the view whose prior
     * importantForAccessibility value is entry i there.
     */
    public final ArrayList<View> hiddenViews = new ArrayList<>();
    public final ArrayList<Integer> savedAccessibility = new ArrayList<>();
    public ServiceTaskRunnable onFinish;

    public DockCoach(Context context, View anchorRoot, SharedPreferences prefs,
                     ServiceTaskRunnable onAction, int tourFlagsA, int tourFlagsB) {
        this.context = context;
        this.anchorRoot = anchorRoot;
        this.prefs = prefs;
        this.onAction = onAction;
        this.tourFlagsA = tourFlagsA;
        this.tourFlagsB = tourFlagsB;
    }

    /**
     * Every part is guarded or loops over lists that may be empty, so calling it with nothing
     * shown does nothing.
     */
    public final void hideTour() {
        if (spotlight != null) {
            spotlight.dismiss();
            spotlight = null;
        }
        View view = anchorRoot;
        if (view instanceof DockTourFrame) {
            ((DockTourFrame) view).target = null;
        }
        // Restores each hidden view to the value recorded when it was hidden, pairing the two
        // lists by index.
        for (int i = 0; i < hiddenViews.size(); i++) {
            ((View) hiddenViews.get(i)).setImportantForAccessibility(((Integer) savedAccessibility.get(i)));
        }
        hiddenViews.clear();
        savedAccessibility.clear();
        View view2 = tourView;
        if (view2 != null) {
            ViewParent parent = view2.getParent();
            // The card is removed only if it still has a parent ViewGroup; the reference is
            // dropped either way.
            if ((parent instanceof ViewGroup ? (ViewGroup) parent : null) != null) {
                ((ViewGroup) parent).removeView(tourView);
            }
            tourView = null;
        }
    }

    public final void nextStep() {
        // Finishes instead of advancing when the current step is the last: with three steps,
        // stepIndex 2 gives 3 >= 3.
        if (stepIndex + 1 >= steps.size()) {
            hideTour();
            prefs.edit().putBoolean("dockCoachDone", true).apply();
            ServiceTaskRunnable serviceTaskRunnable = onFinish;
            if (serviceTaskRunnable != null) {
                serviceTaskRunnable.run();
                return;
            }
            return;
        }
        stepIndex++;
        showStep();
    }

    public final void showStep() {
        int i;
        // Clears the previous step first, which also restores the hidden views before this step
        // records their states again, so the saved values are the original ones rather than the
        // hidden ones.
        hideTour();
        CoachStep coachStep = (CoachStep) steps.get(stepIndex);
        final View viewFindViewById = anchorRoot.findViewById(coachStep.anchorId);
        // An absent or hidden anchor skips the step through nextStep, which calls back into
        // showStep; on the last step this ends the tour instead.
        if (viewFindViewById == null || !viewFindViewById.isShown()) {
            nextStep();
            return;
        }
        View view = anchorRoot;
        final Context context = this.context;
        ViewGroup viewGroup = view instanceof ViewGroup ? (ViewGroup) view : null;
        // Without a ViewGroup root nothing can be added, so the step returns with nothing drawn
        // and stepIndex unchanged.
        if (viewGroup == null) {
            return;
        }
        this.spotlight = HighlightRingDrawable.show(viewGroup, viewFindViewById, AppUtils.themeColors(context)[0], MaterialColors.getColor(context, 2130969207, -7829368), true);
        this.tourView = LayoutInflater.from(context).inflate(2131558457, viewGroup, false);
        ((TextView) this.tourView.findViewById(2131361964)).setText(coachStep.titleRes);
        ((TextView) this.tourView.findViewById(2131361960)).setText(coachStep.bodyRes);
        TextView textView = (TextView) this.tourView.findViewById(2131361962);
        textView.setText(this.stepIndex == this.steps.size() - 1 ? 2131886179 : 2131886187);
        textView.setOnClickListener(new TourClickListener(this, 0));
        this.tourView.findViewById(2131361963).setOnClickListener(new TourClickListener(this, 1));
        final ServiceTaskRunnable serviceTaskRunnable = this.onAction;
        int i2 = coachStep.actionRes;
        // The action button is wired only when the step names an action and onAction exists;
        // otherwise it keeps the visibility it was inflated with.
        if (i2 != 0 && serviceTaskRunnable != null) {
            TextView textView2 = (TextView) this.tourView.findViewById(2131361959);
            textView2.setText(i2);
            textView2.setVisibility(0);
            textView2.setOnClickListener(new TourClickListener(this, 2));
        }
        LinearLayout linearLayout = (LinearLayout) this.tourView.findViewById(2131361961);
        linearLayout.removeAllViews();
        // Dots are 6dp squares with a 6dp end margin, the current one opaque and the rest at 25%;
        // at density 2.75, round(16.5) makes them 17px.
        int iRound = Math.round(context.getResources().getDisplayMetrics().density * 6.0f);
        for (int i3 = 0; i3 < this.steps.size(); i3++) {
            View view2 = new View(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iRound, iRound);
            layoutParams.setMarginEnd(iRound);
            view2.setLayoutParams(layoutParams);
            view2.setBackgroundResource(2131230854);
            view2.setAlpha(i3 == this.stepIndex ? 1.0f : 0.25f);
            linearLayout.addView(view2);
        }
        // Inserted at child 0, so the accessibility loop below can treat every child from index 1
        // on as something to hide.
        viewGroup.addView(this.tourView, 0);
        HighlightRingDrawable highlightRingDrawable = this.spotlight;
        highlightRingDrawable.anchorView = this.tourView;
        highlightRingDrawable.invalidateSelf();
        View view3 = this.anchorRoot;
        if (view3 instanceof DockTourFrame) {
            ((DockTourFrame) view3).target = this.tourView;
        }
        if (viewGroup instanceof ViewGroup) {
            // Size the card to the tallest step so it doesn't jump between steps.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Falls back to the screen width when the root has not been laid out yet and reports
            // width 0.
            int width = viewGroup.getWidth() > 0 ? viewGroup.getWidth() : displayMetrics.widthPixels;
            // A second, detached copy of the card is measured so the visible one keeps the current
            // step's text.
            View viewInflate = LayoutInflater.from(context).inflate(2131558457, viewGroup, false);
            TextView textView3 = (TextView) viewInflate.findViewById(2131361964);
            TextView textView4 = (TextView) viewInflate.findViewById(2131361960);
            TextView textView5 = (TextView) viewInflate.findViewById(2131361959);
            int iMakeMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, 1073741824);
            int iMakeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0, 0);
            Iterator it = this.steps.iterator();
            int width_ = 0;
            while (it.hasNext()) {
                CoachStep coachStep2 = (CoachStep) it.next();
                textView3.setText(coachStep2.titleRes);
                textView4.setText(coachStep2.bodyRes);
                boolean z = coachStep2.actionRes != 0 && serviceTaskRunnable != null;
                textView5.setVisibility(z ? 0 : 8);
                if (z) {
                    textView5.setText(coachStep2.actionRes);
                }
                viewInflate.measure(iMakeMeasureSpec, iMakeMeasureSpec2);
                width_ = Math.max(width_, viewInflate.getMeasuredHeight());
            }
            if ((viewInflate instanceof ViewGroup) && ((ViewGroup) viewInflate).getChildCount() > 0) {
                ViewGroup viewGroup2 = (ViewGroup) viewInflate;
                i = viewGroup2.getChildAt(viewGroup2.getChildCount() - 1).getMeasuredHeight();
            } else {
                i = 0;
            }
            // Height is the tallest step, capped at the larger of 45% of the screen and paddings
            // plus last child plus 24dp. Example: a 2000px screen gives 900; last child 120,
            // paddings 16+16 and density 2 (48) give 200; the cap is 900, so a tallest of 700
            // stays 700 and one of 1200 becomes 900.
            i = Math.min(width_, Math.max(Math.round(displayMetrics.heightPixels * 0.45f), ((viewInflate.getPaddingBottom() + (viewInflate.getPaddingTop() + i)) + Math.round(24.0f * displayMetrics.density))));
        } else {
            i = 0;
        }
        if (i > 0) {
            this.tourView.getLayoutParams().height = i;
        }
        this.hiddenViews.clear();
        this.savedAccessibility.clear();
        if (viewGroup.getChildCount() > 1) {
            int childCount = viewGroup.getChildCount();
            // Starts at 1 to skip the card; each sibling's current value is saved before it is
            // hidden so hideTour can put it back.
            for (int i5 = 1; i5 < childCount; i5++) {
                View childAt = viewGroup.getChildAt(i5);
                this.hiddenViews.add(childAt);
                this.savedAccessibility.add(Integer.valueOf(childAt.getImportantForAccessibility()));
                childAt.setImportantForAccessibility(4);
            }
        }
        this.tourView.setAccessibilityPaneTitle(context.getString(coachStep.titleRes));
        this.tourView.announceForAccessibility(context.getString(coachStep.bodyRes));
    }
}
