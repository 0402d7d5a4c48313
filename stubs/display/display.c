/*
 * Stand-in for the native library `display` (libdisplay) of m.mifan.mjpegplayer.Display,
 * written for this app. The real library renders bitmaps onto a Surface; this one only lets
 * Display load, take a surface and take frames: it counts the frames it is given and draws
 * nothing.
 */
#include <jni.h>

static volatile long frame_count = 0;

JNIEXPORT jboolean JNICALL
Java_m_mifan_mjpegplayer_Display_setSurfaceFromJNI(JNIEnv *env, jobject thiz, jobject surface)
{
    (void) env;
    (void) thiz;
    (void) surface;
    frame_count = 0;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_m_mifan_mjpegplayer_Display_drawBitmapFromJNI(JNIEnv *env, jobject thiz, jobject bitmap)
{
    (void) env;
    (void) thiz;
    (void) bitmap;
    frame_count++;
    return 0;
}

JNIEXPORT void JNICALL
Java_m_mifan_mjpegplayer_Display_releaseSurfaceFromJNI(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
}
