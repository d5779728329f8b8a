package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Flutter's view: an empty container where the engine would render the Dart UI.
 */
public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
