package com.vc.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * The surface the peer's video is drawn on: a GLSurfaceView rendered by GLRender (native),
 * redrawn only when GLRender asks (onRequestRender). Its surface's life and its measuring go
 * to GLRender, which sets the measured size back through setMeasuredDimensionex.
 */
public class GLView extends GLSurfaceView {
    private GLRender render;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(GLRender.getGLVersion(context));
        // GLRender works without a listener: the call screen starts and stops it itself.
        render = new GLRender(this, null);
        setRenderer(render);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public GLRender getRender() {
        return render;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        render.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        render.onSurfaceDestroyed();
        super.surfaceDestroyed(holder);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        render.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** GLRender's way to set the measured size (setMeasuredDimension is protected). */
    public void setMeasuredDimensionex(int width, int height) {
        setMeasuredDimension(width, height);
    }

    /** GLRender has a frame: draw it. */
    public void onRequestRender() {
        requestRender();
    }
}
