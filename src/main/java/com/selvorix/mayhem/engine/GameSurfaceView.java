/*
 * A GLSurfaceView whose only addition is the context-and-attributes constructor used for layout
 * inflation.
 */
package com.selvorix.mayhem.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GameSurfaceView extends GLSurfaceView {

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
