/*
 * Drives a video frame renderer whose drawing and state live in native code from the P2PController
 * library, mapping GLSurfaceView callbacks and the view lifecycle onto native calls.
 * surfaceCreated initialises the native side with a weak reference to this object and replays the
 * cached brightness, contrast, saturation and rotation; onSurfaceDestroyed tears it down. Native
 * code reports frames through onNativeNotify, which posts a message to an EventHandler on a Looper
 * thread. That handler calls requestRender, which sends the display mode if needed and asks the
 * view to redraw; onDrawFrame then calls native render. Settings changed while uninitialised are
 * only cached, and mfInited and mfStarted decide which native calls are made.
 */
package com.vc.opengl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRender implements GLSurfaceView.Renderer {
    private static String TAG = GLRender.class.getSimpleName();

    /**
     * Only MSG_RENDER is checked in onNativeNotify; notifyUpdateUI sends a message with what 0,
     * but the handler never reads message fields.
     */
    public static int MSG_RENDER = 0;
    public static int MSG_FLUSH = 1;
    public static int MSG_RESET = 2;
    public static int MSG_SHOW_GLVIEW = 3;

    /**
     * Both are held weakly so this renderer does not keep the view or listener alive; most uses
     * check get() for null first.
     */
    private WeakReference<GLView> m_view;
    private WeakReference<GLRenderListener> mlistener;
    private EventHandler mEventHandler;
    private boolean soloaded = false;


    public float mBrightness = 1.2f;
    public float mContrast = 1.93f;
    public float mSaturation = 1.05f;
    /**
     * Last viewport size; it is zeroed when the surface is destroyed, so the next onSurfaceChanged
     * sets the viewport even if the size is unchanged.
     */
    private int mUIWidth = 0;
    private int mUIHeight = 0;
    boolean mfLandscape = false;
    boolean mfClip = false;
    private int mRotation = 0;
    /**
     * True once the current view size and mfLandscape/mfClip have been sent to native
     * setDisplayMode. onMeasure, setDisplayMode and onStoped clear it so that requestRender sends
     * them again.
     */
    boolean mSetMode = false;
    /**
     * mfInited is true from surfaceCreated until onSurfaceDestroyed; mfStarted is true from
     * onStarted until onStoped.
     */
    boolean mfInited = false;
    boolean mfStarted = false;

    public interface GLRenderListener {
        public void onRenderCreated(GLRender r);
        public void onRenderInfoNotify(GLRender r, int w, int h, int rotation, boolean fLandscape);
        public void onRenderDestroyed(GLRender r);
        public void onRenderFlush(GLRender r);
        public void onRenderReset(GLRender r);
    }

    public GLRender(GLView view, GLRenderListener listener) {
        if (!soloaded) {
            System.loadLibrary("P2PController");
            soloaded = true;
        }
        m_view = new WeakReference<>(view);

        // Messages run on the constructing thread's Looper if it has one, otherwise on the main
        // Looper; with neither, notifyUpdateUI only logs.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        mlistener = new WeakReference(listener);
    }
    /**
     * The weak reference passed here comes back as the decoder argument of onNativeNotify.
     */
    private native void init(int Version, WeakReference<GLRender> wdecoder, int width, int height);
    public native void onPause();
    public native void onResume();
    private native void Uninit();

    private native void setRotation(int nRotationValue);
    private native int getRotation();
    private native void setParam(float fBrightness, float fContrast, float fSaturation);
    private native void render();
    private native void setDisplayMode(int nWidthDest, int nHeightDest, boolean fLandscape, boolean fClip);
    private native void flush(boolean all);

    // Called from native code with the weak reference passed to init().
    private static void onNativeNotify(Object decoder, int msgId, Object item) {
        if (decoder == null)
            return;

        // The native side holds only this weak reference, so a collected renderer turns the
        // notification into a no-op; message ids other than MSG_RENDER are ignored.
        WeakReference<GLRender> wp = (WeakReference<GLRender>)decoder;
        if (wp.get() == null) {
            return;
        }
        if (msgId == MSG_RENDER) {
            wp.get().notifyUpdateUI();
        }
    }

    public static int getGLVersion(Context context){
        final ActivityManager am =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version into the upper 16 bits, so 0x20000 is ES 2.0; a
        // 3.0 device (0x30000) also returns 2.
        if (info.reqGlEsVersion >= 0x20000){
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Drawing stops once the view has been collected; otherwise native render draws the frame
        // on the GLSurfaceView render thread.
        if (m_view.get() == null) {
            return;
        }
        render();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged|" + "width=" + width + ",height=" + height);
        // Example: rotating from 1080x1920 to 1920x1080 resets the viewport, while a repeated
        // callback with the same size does nothing.
        if (mUIWidth != width || mUIHeight != height) {
            gl.glViewport(0, 0, width, height);
            mUIWidth = width;
            mUIHeight = height;
            Log.d(TAG, "onSurfaceChanged|" + "glViewport,width=" + width + ",height=" + height);
        }
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // The view must still be reachable because m_view.get() is not null-checked here. init
        // runs before setParam and setRotation so that values cached while uninitialised reach
        // native code.
        init(GLRender.getGLVersion(m_view.get().getContext()), new WeakReference<>(this),
                m_view.get().getWidth(), m_view.get().getHeight());
        mfInited = true;
        setParam(mBrightness, mContrast, mSaturation);
        setRotation(mRotation);
        if (mlistener.get() != null) {
            mlistener.get().onRenderCreated(this);
        }
    }

    public void onSurfaceDestroyed() {
        Log.d(TAG, "onSurfaceDestroyed");
        // The listener hears of the destruction before Uninit releases the native side.
        if (mlistener.get() != null) {
            mlistener.get().onRenderDestroyed(this);
        }
        Uninit();
        mfInited = false;
        mUIWidth = 0;
        mUIHeight = 0;
    }

    public void onStarted() {
        mfStarted = true;

        // Calls native flush(false), then requests a render now that mfStarted lets notifyUpdateUI
        // through.
        flushQueue();
        requestRender();
    }

    public boolean isInited() {
        return mfInited;
    }

    public void onStoped() {
        mfStarted = false;
        mSetMode= false;
        flushQueue();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are read from the specs regardless of their mode and applied as-is. Clearing
        // mSetMode makes the next requestRender resend the display mode with the view's current
        // size.
        int peerW = View.MeasureSpec.getSize(widthMeasureSpec);
        int peerH = View.MeasureSpec.getSize(heightMeasureSpec);
        if (m_view.get() == null) {
            return;
        }
        mSetMode = false;
        m_view.get().setMeasuredDimensionex(peerW, peerH);
        Log.d(TAG, "onMeasure" + View.MeasureSpec.toString(widthMeasureSpec) + " "
                + View.MeasureSpec.toString(heightMeasureSpec));
    }

    private void flushQueue() {
        // Native flush is called only while initialised, so before surfaceCreated or after
        // destruction this does nothing.
        if (mfInited) {
            flush(false);
        }
    }

    public void flushQueueAll(){
        if (mfInited) {
            flush(true);
        }
    }

    private void onResetRender() {
        if (!mfInited || !mfStarted)
            return;
        if (mlistener.get() != null) {
            flush(false);
            mlistener.get().onRenderReset(this);
        }
    }

    private void notifyUpdateUI() {
        // Native render notifications that arrive before onStarted, or outside the surface
        // lifetime, are dropped here.
        if (!mfStarted || !mfInited) {
            Log.e(TAG, "requestRender !init ! started");
            return;
        }

        if (mEventHandler!= null) {
            // Hands off to the handler's Looper thread, where EventHandler calls requestRender.
            Message m = mEventHandler.obtainMessage(0, 0, 0, 0);
            mEventHandler.sendMessage(m);
        } else {
            Log.e(TAG, "notifyUpdateUI|mEventHandler is null");
        }
    }

    public void requestRender() {
        if (!mfInited) {
            Log.w(TAG, "requestRender !init");
            return;
        }
        // When not started it still flushes and goes on to the render request instead of
        // returning.
        if (!mfStarted) {
            Log.w(TAG, "glRender not started");
            flush(false);
        }
        // The display mode is sent at most once per mSetMode reset and before the view is asked to
        // redraw, so the next frame uses the current size and orientation.
        if (!mSetMode && m_view.get() != null) {
            setDisplayMode(m_view.get().getWidth(), m_view.get().getHeight(), mfLandscape, mfClip);
            mSetMode = true;
        }
        if (m_view.get() != null) {
            m_view.get().onRequestRender();
        } else {
            Log.w(TAG, "requestRender fail");
        }
    }

    public void setGLParams(float fBrightness, float fContrast, float fSaturation) {
        // Values are cached first so surfaceCreated can reapply them when the native side is not
        // yet initialised.
        mBrightness = fBrightness;
        mContrast = fContrast;
        mSaturation = fSaturation;
        if (mfInited) {
            setParam(mBrightness, mContrast, mSaturation);
        }
    }

    public float getBrightness() {
        return mBrightness;
    }

    public float getContrast() {
        return mContrast;
    }

    public float getSaturation() {
        return mSaturation;
    }

    public void setDisplayMode(boolean fLandscape, boolean fClip) {
        // Clearing mSetMode defers the native setDisplayMode call to the next requestRender.
        mSetMode = false;
        mfClip = fClip;
        mfLandscape = fLandscape;
        if (mfInited) {
            flush(false);
        }
    }

    public void setGLRotation(int nRotationValue) {
        // Cached like the colour parameters and reapplied in surfaceCreated.
        mRotation = nRotationValue;
        if (mfInited) {
            setRotation(mRotation);
        }

    }

    public int getGLRotation() {
        return mRotation;
    }

    /**
     * Static, with a weak reference, so pending messages do not keep the renderer reachable; the
     * message contents are never read.
     */
    private static class EventHandler extends Handler {
        private WeakReference<GLRender> mGlRender;

        public EventHandler(GLRender glRender, Looper looper) {
            super(looper);
            mGlRender = new WeakReference<>(glRender);
        }
        @Override
        public void handleMessage(Message msg) {
            GLRender glRender = mGlRender.get();
            if (glRender != null) {
                glRender.requestRender();
            }
        }
    }
}
