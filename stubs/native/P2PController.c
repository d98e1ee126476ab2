/*
 * Stand-in for the native library libP2PController that GLRender (com.vc.opengl) loads.
 * Calls carry no media on this machine, so there are no frames to decode or draw: every
 * native method of GLRender is a no-op, except the rotation, which is kept so that
 * getRotation() answers what setRotation() was given. onNativeNotify is never called back.
 */
#include <jni.h>

static jint rotation = 0;

JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_init(JNIEnv *env, jobject self, jint version,
        jobject weakRender, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_onPause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_onResume(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_Uninit(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_setRotation(JNIEnv *env, jobject self, jint value) {
    rotation = value;
}

JNIEXPORT jint JNICALL Java_com_vc_opengl_GLRender_getRotation(JNIEnv *env, jobject self) {
    return rotation;
}

JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_setParam(JNIEnv *env, jobject self,
        jfloat brightness, jfloat contrast, jfloat saturation) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_render(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_setDisplayMode(JNIEnv *env, jobject self,
        jint widthDest, jint heightDest, jboolean landscape, jboolean clip) {}
JNIEXPORT void JNICALL Java_com_vc_opengl_GLRender_flush(JNIEnv *env, jobject self, jboolean all) {}
