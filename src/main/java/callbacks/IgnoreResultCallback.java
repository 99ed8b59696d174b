package callbacks;

import androidx.activity.result.ActivityResultCallback;

/** A result callback that ignores the result, for requests whose answer the screen reads again on resume. */
public final class IgnoreResultCallback implements ActivityResultCallback {
    public final int kind;

    public IgnoreResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
    }
}
