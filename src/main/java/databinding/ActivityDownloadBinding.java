/*
 * Binds the first-run wizard layout to typed fields. inflate inflates activity_download with no
 * parent, casts its root to LinearLayout and passes it to the private constructor. The constructor
 * looks up each view by id once and keeps it in a final field. Callers reach the views through
 * these fields and get the top view from getRoot. The fields are grouped by wizard step:
 * permissions, model download, keyboard test and record mode, overlay, and a shared footer.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.quadalor.R;
import com.quadalor.ui.LivingSignalView;

/**
 * View binding of layout {@code activity_download} (the first-run wizard), written by hand as the Android Gradle
 * plugin would generate it: one field per view with an id, named after the id.
 */
public final class ActivityDownloadBinding {
    /**
     * The inflated layout root, kept only so that getRoot can return it.
     */
    private final LinearLayout rootView;

    public final LivingSignalView signal;
    public final TextView titleWizardStep;
    public final LinearProgressIndicator wizardProgress;
    /**
     * Holds the step pages and shows one child at a time.
     */
    public final ViewFlipper wizardFlipper;

    // step 1: permissions
    public final MaterialButton btnChecklistMicrophone;
    public final MaterialButton btnChecklistAccessibility;
    /**
     * Typed as plain View, so no particular view subclass is assumed for the autostart card.
     */
    public final View cardChecklistAutostart;
    public final MaterialButton btnChecklistAutostart;
    public final TextView textMicDenied;
    public final TextView textMissingPermissions;

    // step 2: model
    public final TextView textDeviceInfo;
    public final TextView textModelName;
    public final TextView textModelSize;
    public final TextView textModelLabel;
    public final TextView textModelReason;
    public final TextView textModelTags;
    public final LinearProgressIndicator progressDownload;
    public final TextView textDownloadStatus;
    public final MaterialButton btnCancelDownload;
    public final MaterialButton btnRetryDownload;
    public final MaterialButton btnOpenAppInfo;

    // step 3: keyboard
    public final TextView textKeyboardStatus;
    public final MaterialButton btnTestKeyboard;
    public final EditText testText;
    public final TextView confirmationView;
    public final MaterialButtonToggleGroup modeGroup;
    public final MaterialButton modeKeyboard;
    public final MaterialButton modeTap;
    public final MaterialButton modeAuto;
    public final TextView modeReadout;

    // step 4: overlay
    public final MaterialButton btnOverlay;

    // footer
    public final MaterialButton btnPrevious;
    public final MaterialButton btnSkip;
    public final MaterialButton btnNext;

    /**
     * Private, so instances come only from inflate, which passes the layout's own root.
     */
    private ActivityDownloadBinding(LinearLayout root) {
        // Each lookup runs once, here. findViewById returns null when no view in the root's tree
        // has the id, and that field then stays null.
        rootView = root;
        signal = root.findViewById(R.id.signal);
        titleWizardStep = root.findViewById(R.id.titleWizardStep);
        wizardProgress = root.findViewById(R.id.wizardProgress);
        wizardFlipper = root.findViewById(R.id.wizardFlipper);
        btnChecklistMicrophone = root.findViewById(R.id.btnChecklistMicrophone);
        btnChecklistAccessibility = root.findViewById(R.id.btnChecklistAccessibility);
        cardChecklistAutostart = root.findViewById(R.id.cardChecklistAutostart);
        btnChecklistAutostart = root.findViewById(R.id.btnChecklistAutostart);
        textMicDenied = root.findViewById(R.id.textMicDenied);
        textMissingPermissions = root.findViewById(R.id.textMissingPermissions);
        textDeviceInfo = root.findViewById(R.id.textDeviceInfo);
        textModelName = root.findViewById(R.id.textModelName);
        textModelSize = root.findViewById(R.id.textModelSize);
        textModelLabel = root.findViewById(R.id.textModelLabel);
        textModelReason = root.findViewById(R.id.textModelReason);
        textModelTags = root.findViewById(R.id.textModelTags);
        progressDownload = root.findViewById(R.id.progressDownload);
        textDownloadStatus = root.findViewById(R.id.textDownloadStatus);
        btnCancelDownload = root.findViewById(R.id.btnCancelDownload);
        btnRetryDownload = root.findViewById(R.id.btnRetryDownload);
        btnOpenAppInfo = root.findViewById(R.id.btnOpenAppInfo);
        textKeyboardStatus = root.findViewById(R.id.textKeyboardStatus);
        btnTestKeyboard = root.findViewById(R.id.btnTestKeyboard);
        testText = root.findViewById(R.id.testText);
        confirmationView = root.findViewById(R.id.confirmationView);
        modeGroup = root.findViewById(R.id.modeGroup);
        modeKeyboard = root.findViewById(R.id.modeKeyboard);
        modeTap = root.findViewById(R.id.modeTap);
        modeAuto = root.findViewById(R.id.modeAuto);
        modeReadout = root.findViewById(R.id.modeReadout);
        btnOverlay = root.findViewById(R.id.btnOverlay);
        btnPrevious = root.findViewById(R.id.btnPrevious);
        btnSkip = root.findViewById(R.id.btnSkip);
        btnNext = root.findViewById(R.id.btnNext);
    }

    /**
     * Returns the top view of the inflated layout, for the caller to attach.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent and attachToRoot false, so the root comes back unattached. Its
     * XML layout parameters are not resolved against a parent. The cast throws ClassCastException
     * if the layout's root is not a LinearLayout.
     */
    public static ActivityDownloadBinding inflate(LayoutInflater inflater) {
        return new ActivityDownloadBinding((LinearLayout) inflater.inflate(R.layout.activity_download, null, false));
    }
}
