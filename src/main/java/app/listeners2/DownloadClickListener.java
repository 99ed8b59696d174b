/*
 * Dispatches clicks in DownloadActivity's setup wizard by the action number fixed at construction,
 * so one class serves many buttons. Actions open an autostart screen, the model catalog, history,
 * overlay access, input-method settings or the microphone permission flow. Others cancel or start
 * the recommended model's download, or move between wizard steps. Moving forward on step 2 first
 * requires an installed model. Passing step 4, or any step once onboarding is done, saves
 * onboardingDone and hands over to MainActivity.
 */
package app.listeners2;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quadalor.DownloadActivity;
import com.quadalor.MainActivity;
import com.quadalor.history.HistoryActivity;
import com.quadalor.models.ModelCatalogActivity;
import com.quadalor.overlay.OverlayGuard;

import app.language.AppUtils;
import app.language.LoopTask;
import kotlin.ResultKt;

public final class DownloadClickListener implements View.OnClickListener {

    public final int action;
    public final DownloadActivity activity;

    public DownloadClickListener(DownloadActivity downloadActivity, int i) {
        this.action = i;
        this.activity = downloadActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DownloadActivity downloadActivity = this.activity;
        switch (this.action) {
            case 0: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                // The visit flag is saved before any launch is tried, so the checklist counts the
                // step as visited even when no autostart component is found or the launch throws.
                downloadActivity.getAppPreferences().edit().putBoolean("autostartVisited", true).apply();
                ComponentName componentName = AppUtils.findAutostartComponent(downloadActivity);
                Intent intent;
                if (componentName == null) {
                    intent = null;
                } else {
                    intent = new Intent().setComponent(componentName).addFlags(268435456);
                }
                if (intent != null) {
                    // Launching another app's component can fail. The throwable is wrapped by
                    // ResultKt.createFailure and dropped, so the click never propagates it.
                    try {
                        downloadActivity.startActivity(intent);
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                }
                // Runs whether or not a screen was opened, so the checklist picks up the saved
                // flag.
                downloadActivity.updateChecklist();
                break;
            }
            case 1: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                downloadActivity.startActivity(new Intent(downloadActivity, ModelCatalogActivity.class));
                break;
            }
            case 2:
                // Cancels the download of the recommended model, named by recommendedModel.name.
                downloadActivity.modelManager.cancelDownload(downloadActivity.recommendedModel.name);
                break;
            // Three buttons share the same start-download action.
            case 3:
            case 4:
            case 5: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                downloadActivity.startDownload();
                break;
            }
            case 6: {
                int step = downloadActivity.wizardStep;
                boolean hasModel;
                // hasModel is looked up only on step 2. On other steps it stays false, which does
                // not matter because the next test also requires step 2.
                if (step != 2) {
                    hasModel = false;
                } else {
                    hasModel = downloadActivity.modelManager.hasModelInstalled();
                }
                // On step 2 with no installed model, a confirm dialog for the recommended model is
                // stored in the dialog field instead of advancing. A LoopTask built with 16 and
                // this activity is passed to it.
                if (step == 2 && !hasModel) {
                    downloadActivity.dialog = ModelCatalogActivity.showConfirmDialog(downloadActivity,
                            downloadActivity.recommendedModel, new LoopTask(16, downloadActivity));
                } else {
                    int currentStep = downloadActivity.wizardStep;
                    // Example: from step 3 this shows step 4. From step 4, or on any step once
                    // onboardingDone is set, it saves onboardingDone, opens MainActivity and
                    // finishes this activity.
                    if (currentStep != 4 && !downloadActivity.onboardingDone) {
                        downloadActivity.showWizardStep(currentStep + 1);
                    } else {
                        downloadActivity.getAppPreferences().edit().putBoolean("onboardingDone", true).apply();
                        downloadActivity.startActivity(new Intent(downloadActivity, MainActivity.class));
                        downloadActivity.finish();
                    }
                }
                break;
            }
            case 7: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                downloadActivity.startActivity(new Intent(downloadActivity, HistoryActivity.class));
                break;
            }
            case 8: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                OverlayGuard.requestOverlayAccess(downloadActivity);
                break;
            }
            case 9:
                // Goes back one step; on step 2 it shows step 1.
                downloadActivity.showWizardStep(downloadActivity.wizardStep - 1);
                break;
            case 10: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                // Does nothing when the permission is already granted. If the request is
                // permanently denied, the app-details settings screen for this package is opened,
                // because the system would no longer show the prompt. Otherwise RECORD_AUDIO is
                // requested through permissionLauncher.
                if (!downloadActivity.hasMicPermission()) {
                    if (downloadActivity.isMicPermissionPermanentlyDenied()) {
                        downloadActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.fromParts("package", downloadActivity.getPackageName(), null)));
                    } else {
                        downloadActivity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                    }
                }
                break;
            }
            default: {
                int initialStep = DownloadActivity.INITIAL_STEP;
                // Any action number not listed above opens the system input-method settings.
                downloadActivity.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                break;
            }
        }
    }
}
