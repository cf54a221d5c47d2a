/*
 * Stand-in for libacdlna, the DLNA player, DRM client, home-network stack and GL renderer that
 * can't be had here. It implements every native method of Player, VideoView, AltiDRM, HnRop and
 * GLES20Renderer so that the app's code runs: no media is fetched, decoded or drawn, and the DRM
 * licence server always refuses.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <libavutil/avutil.h>

#define STANDIN_VERSION "acdlna stand-in 1.0"
/* prefetch of a URL that the stand-in does not play (not http or https) */
#define PLAYER_ERROR_UNSUPPORTED_URL 11
/* the licence server refused the device */
#define DRM_ERROR_REFUSED 16

static jobject video_view;
static jobject state_listener;
static jlong duration;
static jlong position;
static jfloat rate = 1.0f;

static void log_call(const char *what)
{
    fprintf(stderr, "acdlna: %s\n", what);
    fflush(stderr);
}

static void call_void(JNIEnv *env, jobject target, const char *name)
{
    if (target == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    if (method != NULL) {
        (*env)->CallVoidMethod(env, target, method);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void drop(JNIEnv *env, jobject *ref)
{
    if (*ref != NULL) {
        (*env)->DeleteGlobalRef(env, *ref);
        *ref = NULL;
    }
}

static void keep(JNIEnv *env, jobject *ref, jobject value)
{
    drop(env, ref);
    if (value != NULL) {
        *ref = (*env)->NewGlobalRef(env, value);
    }
}

/* ---- com.belretra.dlnalib.Player ---- */

JNIEXPORT jint JNICALL Java_com_belretra_dlnalib_Player_nativePrefetch(JNIEnv *env, jobject self,
        jint device, jobjectArray urls, jstring protocol, jlong media_duration, jlong size, jlong dataclock)
{
    int playable = 0;
    if (urls != NULL && (*env)->GetArrayLength(env, urls) > 0) {
        jstring url = (jstring) (*env)->GetObjectArrayElement(env, urls, 0);
        if (url != NULL) {
            const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
            playable = strncmp(chars, "http://", 7) == 0 || strncmp(chars, "https://", 8) == 0;
            fprintf(stderr, "acdlna: prefetch %s\n", chars);
            (*env)->ReleaseStringUTFChars(env, url, chars);
        }
    }
    if (!playable) {
        return PLAYER_ERROR_UNSUPPORTED_URL;
    }
    duration = media_duration;
    position = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belretra_dlnalib_Player_nativeStart(JNIEnv *env, jobject self, jint device)
{
    log_call("start");
    call_void(env, state_listener, "onStarted");
    /* as the real player does once the first video frame is decoded */
    call_void(env, video_view, "realizeSurface");
    call_void(env, video_view, "hideBlackScreen");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belretra_dlnalib_Player_nativeStop(JNIEnv *env, jobject self, jint device)
{
    log_call("stop");
    call_void(env, state_listener, "onStopped");
    return 0;
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_Player_nativeDeallocate(JNIEnv *env, jobject self, jint device)
{
    log_call("deallocate");
}

JNIEXPORT jfloat JNICALL Java_com_belretra_dlnalib_Player_nativeSetRate(JNIEnv *env, jobject self, jint device, jfloat value)
{
    rate = value;
    return rate;
}

JNIEXPORT jfloat JNICALL Java_com_belretra_dlnalib_Player_nativeGetRate(JNIEnv *env, jobject self, jint device)
{
    return rate;
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_Player_nativeSetPosition(JNIEnv *env, jobject self, jint device, jlong value)
{
    position = value;
}

JNIEXPORT jlong JNICALL Java_com_belretra_dlnalib_Player_nativeGetPosition(JNIEnv *env, jobject self, jint device)
{
    return position;
}

JNIEXPORT jlong JNICALL Java_com_belretra_dlnalib_Player_nativeGetDuration(JNIEnv *env, jobject self, jint device)
{
    return duration;
}

JNIEXPORT jboolean JNICALL Java_com_belretra_dlnalib_Player_nativeIsMediaCodecInfoPrepared(JNIEnv *env, jobject self, jint device)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belretra_dlnalib_Player_nativeShouldHWDecoderBeUsed(JNIEnv *env, jobject self, jint device)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_belretra_dlnalib_Player_nativeGetFFmpegVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, av_version_info());
}

/* ---- com.belretra.dlnalib.VideoView ---- */

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_VideoView_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface)
{
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_VideoView_nativeClearSurface(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_VideoView_nativeSetVideoViewInstance(JNIEnv *env, jclass cls, jobject view)
{
    keep(env, &video_view, view);
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_VideoView_nativeResetVideoViewInstance(JNIEnv *env, jclass cls, jobject view)
{
    drop(env, &video_view);
    drop(env, &state_listener);
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_VideoView_nativeSetPlayerStateListener(JNIEnv *env, jclass cls, jobject listener)
{
    keep(env, &state_listener, listener);
}

/* ---- com.belretra.dlnalib.AltiDRM ---- */

static void log_setting(JNIEnv *env, const char *name, jstring value)
{
    const char *chars = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    fprintf(stderr, "acdlna: DRM %s [%s]\n", name, chars == NULL ? "null" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

JNIEXPORT jint JNICALL Java_com_belretra_dlnalib_AltiDRM_nativeAltiDRMInitialization(JNIEnv *env, jobject self,
        jstring token, jstring hw_id, jstring server_ip, jint server_port, jstring conf_path, jstring model, jstring subscribe_id)
{
    log_setting(env, "hwId", hw_id);
    log_setting(env, "server", server_ip);
    fprintf(stderr, "acdlna: DRM port [%d]\n", (int) server_port);
    log_setting(env, "confPath", conf_path);
    log_setting(env, "model", model);
    log_setting(env, "subscribeID", subscribe_id);
    log_call("DRM licence refused");
    return DRM_ERROR_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_belretra_dlnalib_AltiDRM_nativeAltiDRMFinalization(JNIEnv *env, jobject self)
{
    log_call("DRM finalization");
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_belretra_dlnalib_AltiDRM_nativeAltiDRMGetVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

/* ---- com.belretra.hnrop.HnRop ---- */

JNIEXPORT void JNICALL Java_com_belretra_hnrop_HnRop_nativeStartStack(JNIEnv *env, jobject self)
{
    log_call("home-network stack started");
}

/* ---- com.belretra.dlnalib.GLES20Renderer ---- */

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_GLES20Renderer_nativeRendererInit(JNIEnv *env, jobject self)
{
    log_call("renderer init");
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_GLES20Renderer_nativeRendererChangeSurface(JNIEnv *env, jobject self, jint width, jint height)
{
    fprintf(stderr, "acdlna: renderer surface %dx%d\n", (int) width, (int) height);
}

JNIEXPORT void JNICALL Java_com_belretra_dlnalib_GLES20Renderer_nativeRendererDraw(JNIEnv *env, jobject self)
{
    log_call("renderer draw");
}
