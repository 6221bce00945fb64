/*
 * Stand-in for the device's EGL library, the platform's native side of com.google.android.gles_jni:
 * EGL can't run here, so the class set-up of EGLImpl and GLImpl does nothing. It lets
 * YesterdayGlSurface read the EGL10 constants; no EGL call is made. The start loads it into the
 * class loader above Robolectric's, the one that holds javax.microedition.khronos.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass c)
{
}
