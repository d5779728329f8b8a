/*
 * Wraps single Android framework calls that exist only on newer API levels: setting an editor's
 * accepted content MIME types, a view's autofill importance, reading root window insets, building
 * touch-delegate info and getting an activity's back-invoked dispatcher. Each method other than
 * noOp just forwards its arguments, so callers must check the device's API level before calling.
 */
package androidx.tracing;

import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void setImportantForAutofill(FlutterView flutterView, int importantForAutofill) {
        flutterView.setImportantForAutofill(importantForAutofill);
    }

    public static WindowInsets getRootWindowInsets(FlutterView flutterView) {
        return flutterView.getRootWindowInsets();
    }

    /**
     * The raw Map is passed through unchecked, so its keys and values must already match the types
     * TouchDelegateInfo's constructor expects.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void noOp() {
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }
}
