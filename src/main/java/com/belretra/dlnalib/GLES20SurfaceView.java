/*
 * Keeps one process-wide GLSurfaceView with an OpenGL ES 2.0 context that draws only on request.
 * Code without a reference can ask for a frame through the static request method, and destroy()
 * pauses the view and clears the singleton so the next getInstance builds a new one.
 */
package com.belretra.dlnalib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GLES20SurfaceView extends GLSurfaceView {

    private static GLES20SurfaceView mInstance;

    private GLES20Renderer mRenderer;

    private GLES20SurfaceView(Context context) {
        super(context);
        mRenderer = new GLES20Renderer();

        // The client version must be set before setRenderer, which starts the render thread;
        // RENDERMODE_WHEN_DIRTY makes onDrawFrame run only after requestRender.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * The context given on later calls is ignored once an instance exists.
     */
    public static synchronized GLES20SurfaceView getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GLES20SurfaceView(context);
        }
        return mInstance;
    }

    public static void renderRequestToGLES20Renderer() {
        // Does nothing before the first getInstance or after destroy().
        if (mInstance != null) {
            mInstance.requestRender();
        }
    }

    public static void destroy() {
        if (mInstance != null) {
            mInstance.onPause();

            try {
                mInstance.finalize();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            mInstance = null;
        }
    }
}
