/*
 * Forwards each GLSurfaceView callback to a native method: surface creation sets the clear color
 * then calls native init, size changes pass width and height, and each frame calls native draw.
 */
package com.belretra.dlnalib;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES20Renderer implements GLSurfaceView.Renderer {

    public void onDrawFrame(GL10 arg0) {
        nativeRendererDraw();
    }

    native void nativeRendererInit();

    native void nativeRendererChangeSurface(int width, int height);

    native void nativeRendererDraw();

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeRendererChangeSurface(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Opaque blue (RGBA 0,0,1,1), set on the GL thread where the new context is current.
        GLES20.glClearColor(0f, 0f, 1f, 1f);
        nativeRendererInit();
    }
}
