package app.model;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Static wrappers, each forwarding one call to a platform API that only newer Android releases
 * have. None of them checks the SDK level, so callers must do so before calling.
 */
public abstract class ApiCompat {
    public static RoundedCorner topLeftCorner(WindowInsets insets) {
        // Index 0 is the platform's top-left rounded-corner position, and 1 is top-right. The
        // result is null when the display reports no corner there.
        return insets.getRoundedCorner(0);
    }

    public static RoundedCorner topRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(1);
    }

    public static void applyBlurBehind(WindowManager.LayoutParams params) {
        // Fixed blur radius of 40 pixels for the content behind the window.
        params.setBlurBehindRadius(40);
    }

    public static RenderEffect blurEffect(Shader.TileMode edge) {
        // Blurs with a 22-pixel radius on both axes. The caller picks how the edges are tiled.
        return RenderEffect.createBlurEffect(22.0f, 22.0f, edge);
    }

    public static void applyRenderEffect(RenderNode node, RenderEffect effect) {
        node.setRenderEffect(effect);
    }

    public static void markExpedited(JobInfo.Builder builder) {
        builder.setExpedited(true);
    }

    /**
     * Starts a content payload from the clip and its source constant. The methods below fill in
     * flags, link URI and extras.
     */
    public static ContentInfo.Builder contentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void applyFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void applyLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void applyExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
