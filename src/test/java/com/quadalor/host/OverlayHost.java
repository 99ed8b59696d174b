package com.quadalor.host;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import com.quadalor.overlay.DictationOverlayService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The system's side of the dictation bubble (an accessibility service): binds the service, and gives it a text field
 * of another app with input focus, which takes pasted and set text as an app's field does.
 */
public final class OverlayHost {
    private OverlayHost() {}

    /**
     * Shared by the test thread and the service's findFocus; null means no text field has input
     * focus. disconnect sets it back to null.
     */
    private static volatile Field focused;

    /** The bubble's service as the system runs it: findFocus answers with the field that has input focus. */
    public static class BoundService extends DictationOverlayService {
        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            Field field = focused;
            // Each call returns a fresh copy of the field's node, so the service may recycle what
            // it gets without touching the field's own node.
            return field == null ? null : AccessibilityNodeInfo.obtain(field.node);
        }
    }

    /** A text field of another app, as accessibility sees it. */
    public static final class Field {
        public final AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        /** Whether the app takes a paste, and text set by accessibility (a read-only field takes neither). */
        public boolean pastes = true, takesText = true;

        Field(String text, Rect bounds) {
            node.setPackageName("com.example.notes");
            node.setClassName("android.widget.EditText");
            node.setEditable(true);
            node.setVisibleToUser(true);
            node.setFocused(true);
            node.setBoundsInScreen(bounds);
            node.setText(text);
            // The caret sits after the last character: "abc" gives selection 3,3.
            node.setTextSelection(text.length(), text.length());
            ShadowAccessibilityNodeInfo shadow = Shadow.extract(node);
            // Actions performed on this node reach perform, which edits the node the way the app
            // would.
            shadow.setOnPerformActionListener(this::perform);
        }

        private boolean perform(int action, Bundle args) {
            String text = text();
            // A paste replaces the selected range and leaves the caret after the pasted text. With
            // "hello", caret 5,5, pasting " world" gives "hello world" with caret 11,11.
            int start = node.getTextSelectionStart(), end = node.getTextSelectionEnd();
            if (action == AccessibilityNodeInfo.ACTION_PASTE && pastes) {
                ClipData clip = AppHost.app().getSystemService(ClipboardManager.class).getPrimaryClip();
                // An empty clipboard pastes nothing, but the paste still counts as done.
                String paste = clip == null ? "" : clip.getItemAt(0).getText().toString();
                node.setText(text.substring(0, start) + paste + text.substring(end));
                node.setTextSelection(start + paste.length(), start + paste.length());
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && takesText) {
                // Setting the text leaves the selection as it was. The service moves the caret
                // with ACTION_SET_SELECTION.
                node.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
                return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION && takesText) {
                node.setTextSelection(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
                return true;
            }
            // A refused action returns false. That covers a paste when pastes is off, text or
            // selection when takesText is off, and every other action.
            return false;
        }

        public String text() {
            // A field with no text reads as "", never null.
            return node.getText() == null ? "" : node.getText().toString();
        }
    }

    /** A field of another app showing {@code text}, the caret at its end, at {@code bounds} on the screen. */
    public static Field field(String text, Rect bounds) {
        return new Field(text, bounds);
    }

    /** The system binds the service (after the user turned it on in the accessibility settings). */
    public static ServiceController<BoundService> connect() {
        ServiceController<BoundService> controller = Robolectric.buildService(BoundService.class).create();
        // create only runs onCreate, so the call the system makes once the service is bound is
        // made here. idle then runs the work it posted.
        controller.get().onServiceConnected();
        AppHost.idle();
        return controller;
    }

    /** Input focus moves to the field (null: to no text field), and the service hears of it. */
    public static void focus(DictationOverlayService service, Field field) {
        // This is set before the event is sent, so a findFocus made while handling the event
        // already answers with the new field.
        focused = field;
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        AppHost.idle();
    }

    /** The windows that accessibility services show over the apps (the bubble, its ring, its chips), oldest first. */
    public static List<View> windows() {
        ShadowWindowManagerImpl manager = Shadow.extract(AppHost.app().getSystemService(WindowManager.class));
        List<View> overlays = new ArrayList<>();
        for (View view : manager.getViews()) {
            // Only accessibility overlays are kept, in the window manager's order. This assumes
            // every added view carries WindowManager.LayoutParams.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** Draws the screen with the overlay windows where they are, over a grey field at {@code field}, into a PNG file. */
    public static void screenshot(Rect field, File png) throws IOException {
        Rect screen = AppHost.app().getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint grey = new Paint();
        grey.setColor(Color.LTGRAY);
        canvas.drawRect(field, grey);
        // Windows are drawn oldest first, so later ones cover earlier ones where they overlap.
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            canvas.save();
            // A window's x and y are taken as its offset from the screen's top-left corner.
            canvas.translate(params.x, params.y);
            window.draw(canvas);
            canvas.restore();
        }
        // This creates the folder, such as target/, when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The system unbinds the service; no field has focus then. */
    public static void disconnect(ServiceController<BoundService> controller) {
        controller.destroy();
        // Focus is cleared after destroy, so the next connect starts with no focused field.
        focused = null;
        AppHost.idle();
    }
}
