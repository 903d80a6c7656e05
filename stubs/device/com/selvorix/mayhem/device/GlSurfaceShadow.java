// Device stand-in: the GL surface of a screen that is not here. Under Robolectric a GLSurfaceView
// never gets a surface, so this shadow runs the renderer on its own render thread as the device
// would: a landscape surface of the display's size is created and sized once per resume, and a
// frame is drawn for each render request.
package com.selvorix.mayhem.device;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GlSurfaceShadow extends ShadowSurfaceView {
    /** Frames drawn since the process started, for the device's clock to wait on. */
    static long framesDrawn;
    /** What the render or game thread threw, if anything. */
    static volatile Throwable failure;
    static final Object lock = new Object();
    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Thread thread;
    private boolean running;
    private boolean requested;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The mode is ignored, so frames are drawn only on request, never continuously as
     * RENDERMODE_CONTINUOUSLY does on Android.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            requested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            running = true;
            requested = true;
        }
        thread = new Thread(this::renderLoop, "GLThread");
        thread.start();
    }

    @Implementation
    protected void onPause() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void renderLoop() {
        try {
            GL10 gl = GlStandIn.create();
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            // The EGL config is null here. Android passes the chosen one.
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, Math.max(metrics.widthPixels, metrics.heightPixels),
                    Math.min(metrics.widthPixels, metrics.heightPixels));
            while (true) {
                synchronized (lock) {
                    while (running && !requested) {
                        lock.wait();
                    }
                    if (!running) {
                        return;
                    }
                    requested = false;
                }
                renderer.onDrawFrame(gl);
                GlStandIn.endFrame();
                synchronized (lock) {
                    framesDrawn++;
                    lock.notifyAll();
                }
            }
        } catch (Throwable t) {
            failure = t;
            t.printStackTrace();
        }
    }
}
