// Stand-in for the cocos2d-x engine's ResizeLayout: the FrameLayout that holds the game's views.
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Lacks the engine's forced relayout on size change.
 */
public class ResizeLayout extends FrameLayout {

    public ResizeLayout(Context context) {
        super(context);
    }
}
