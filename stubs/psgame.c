/*
 * Stand-in for the game engine (libpsgame): not the game, only the JNI functions that the Java side
 * declares. Each call is reported as one log line (android.util.Log, tag "engine") and what it is
 * given is kept. GameLoop waits until killYesterday; it never draws and never calls initEgl, since
 * EGL can't run here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t killed_cond = PTHREAD_COND_INITIALIZER;
static char language[16], res_path[1024], writable_path[1024];
static int width, height, paused, stopped, running, killed;
static float density;
static jobject surface, view;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[2048];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, line));
}

static void keep_string(JNIEnv *env, jstring value, char *into, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(into, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

static void keep_ref(JNIEnv *env, jobject *slot, jobject value)
{
	pthread_mutex_lock(&lock);
	if (*slot)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
	pthread_mutex_unlock(&lock);
}

/* Yesterday */

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_nativeSetSystemLanguage(JNIEnv *env, jclass c, jstring lang)
{
	keep_string(env, lang, language, sizeof language);
	say(env, "language %s", language);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_nativeSetResFilePath(JNIEnv *env, jclass c, jstring path)
{
	keep_string(env, path, res_path, sizeof res_path);
	say(env, "expansion file path %s", res_path);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_nativeSetWritableFilePath(JNIEnv *env, jclass c, jstring path)
{
	keep_string(env, path, writable_path, sizeof writable_path);
	say(env, "writable path %s", writable_path);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_killYesterday(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	killed = 1;
	pthread_cond_broadcast(&killed_cond);
	pthread_mutex_unlock(&lock);
	say(env, "killYesterday");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_pauseYesterday(JNIEnv *env, jclass c)
{
	paused = 1;
	say(env, "pauseYesterday");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_Yesterday_resumeYesterday(JNIEnv *env, jclass c)
{
	paused = 0;
	say(env, "resumeYesterday");
}

/* YesterdayGlSurface */

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_setDimension(JNIEnv *env, jclass c, jint w, jint h)
{
	width = w;
	height = h;
	say(env, "dimension %dx%d", w, h);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_setDensity(JNIEnv *env, jclass c, jfloat d)
{
	density = d;
	say(env, "density %.2f", d);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_injectSurface(JNIEnv *env, jclass c, jobject s)
{
	keep_ref(env, &surface, s);
	say(env, "surface %s", s ? "injected" : "injected (null)");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_setSurfaceForJniCalls(JNIEnv *env, jclass c, jobject v)
{
	keep_ref(env, &view, v);
	say(env, "view for calls %s", v ? "set" : "cleared");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_nativeTouchBegin(JNIEnv *env, jclass c, jint p, jfloat x, jfloat y)
{
	say(env, "touch begin %d %.1f %.1f", p, x, y);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_nativeTouchMoved(JNIEnv *env, jclass c, jint p, jfloat x, jfloat y)
{
	say(env, "touch moved %d %.1f %.1f", p, x, y);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_nativeTouchEnd(JNIEnv *env, jclass c, jint p, jfloat x, jfloat y)
{
	say(env, "touch end %d %.1f %.1f", p, x, y);
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_nativeTouchCancel(JNIEnv *env, jclass c, jint p, jfloat x, jfloat y)
{
	say(env, "touch cancel %d %.1f %.1f", p, x, y);
}

/* Asks the player whether to leave while the game runs; 0 lets the activity handle back. */
JNIEXPORT jint JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_nativeBack(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&lock);
	jobject v = running && view ? (*env)->NewLocalRef(env, view) : NULL;
	pthread_mutex_unlock(&lock);
	say(env, "back %s", v ? "taken" : "not taken");
	if (!v)
		return 0;
	jmethodID show = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "showNotification", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, v, show, (*env)->NewStringUTF(env, language));
	return 1;
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_initSurfaceEnv(JNIEnv *env, jclass c)
{
	say(env, "initSurfaceEnv");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_GameLoop(JNIEnv *env, jclass c)
{
	say(env, "GameLoop started, expansion file %s", access(res_path, R_OK) == 0 ? "found" : "missing");
	pthread_mutex_lock(&lock);
	running = 1;
	jobject v = view ? (*env)->NewLocalRef(env, view) : NULL;
	pthread_mutex_unlock(&lock);
	/* loading is done: the spinner goes */
	if (v) {
		jmethodID spinner = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "showSpinner", "(I)V");
		(*env)->CallVoidMethod(env, v, spinner, 0);
	}
	pthread_mutex_lock(&lock);
	while (!killed)
		pthread_cond_wait(&killed_cond, &lock);
	killed = 0;
	running = 0;
	pthread_mutex_unlock(&lock);
	say(env, "GameLoop returns");
}

JNIEXPORT jint JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_updateAdvertTexture(JNIEnv *env, jclass c, jobject bitmap)
{
	if (!bitmap) {
		say(env, "advert texture: no bitmap");
		return 0;
	}
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	say(env, "advert texture %dx%d", w, h);
	return 0;
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_stopYesterday(JNIEnv *env, jclass c)
{
	stopped = 1;
	say(env, "stopYesterday");
}

JNIEXPORT void JNICALL Java_com_obtanor_Yesterday_YesterdayGlSurface_restartYesterday(JNIEnv *env, jclass c)
{
	stopped = 0;
	say(env, "restartYesterday");
}

/* AdvertiseManager: 0 lets an interstitial show */

JNIEXPORT jint JNICALL Java_com_obtanor_Yesterday_AdvertiseManager_checkAdvertise(JNIEnv *env, jclass c)
{
	say(env, "checkAdvertise");
	return 0;
}
