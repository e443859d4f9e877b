/* Stand-in for the native player liblxAVPlayer.so behind com.briviLio.lxAVPlayer (not served
 * anywhere). It plays a file of back-to-back JPEG images (MJPEG) at 25 frames a second of the
 * app's clock on its own thread. Its licence check stays in force: ntvPlayInit refuses every key
 * that was not first accepted through ntvAcceptKey, which only a test or a try declares and
 * calls; a refused player has handle 0, and every call with handle 0 does nothing. */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "lxffmpeg.h"

#define FRAME_MS 40

enum { ST_ERROR = 1, ST_OPEN, ST_PLAY, ST_PAUSE, ST_STOP };

typedef struct {
    JavaVM *vm;
    jobject obj;
    jclass clock;
    jmethodID onState, onStream, uptime;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    pthread_t th;
    unsigned char *buf;
    size_t *off, *len;
    int n, pos, state, w, h, running, quit;
} lxPlayer;

static pthread_mutex_t keyMu = PTHREAD_MUTEX_INITIALIZER;
static char **keys;
static int nKeys;

static int accepted(const char *key)
{
    int i, ok = 0;

    pthread_mutex_lock(&keyMu);
    for (i = 0; i < nKeys && !ok; i++)
        ok = strcmp(keys[i], key) == 0;
    pthread_mutex_unlock(&keyMu);
    return ok;
}

/* The stand-in's own call: from now on ntvPlayInit accepts this key. */
JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayerTest_ntvAcceptKey(JNIEnv *env, jclass cls, jstring key)
{
    const char *s = (*env)->GetStringUTFChars(env, key, NULL);

    pthread_mutex_lock(&keyMu);
    keys = realloc(keys, (nKeys + 1) * sizeof(char *));
    keys[nKeys++] = strdup(s);
    pthread_mutex_unlock(&keyMu);
    (*env)->ReleaseStringUTFChars(env, key, s);
}

/* Sets the state and hands it to the Java side. Callers hold the lock, as the player thread does
 * while it hands a frame, so frames and states reach the Java side in the order they happen. */
static void setState(JNIEnv *env, lxPlayer *p, int st)
{
    p->state = st;
    (*env)->CallVoidMethod(env, p->obj, p->onState, (jlong)(intptr_t)p, st);
}

/* The app's clock, android.os.SystemClock.uptimeMillis(): the frames follow it (under Robolectric
 * the test's clock, so a test steps the player by moving its clock). */
static jlong uptime(JNIEnv *env, lxPlayer *p)
{
    return (*env)->CallStaticLongMethod(env, p->clock, p->uptime);
}

static void *playLoop(void *arg)
{
    lxPlayer *p = arg;
    JNIEnv *env;
    struct timespec t;
    jlong due;

    (*p->vm)->AttachCurrentThread(p->vm, (void **)&env, NULL);
    pthread_mutex_lock(&p->mu);
    setState(env, p, ST_PLAY);
    while (!p->quit && p->pos < p->n) {
        int i = p->pos++;
        jbyteArray a = (*env)->NewByteArray(env, p->len[i]);

        (*env)->SetByteArrayRegion(env, a, 0, p->len[i], (jbyte *)p->buf + p->off[i]);
        (*env)->CallVoidMethod(env, p->obj, p->onStream, (jlong)(intptr_t)p, a, 0, (jint)p->len[i], i + 1);
        (*env)->DeleteLocalRef(env, a);
        due = uptime(env, p) + FRAME_MS;
        while (!p->quit && (p->state == ST_PAUSE || uptime(env, p) < due)) {
            clock_gettime(CLOCK_REALTIME, &t);
            t.tv_nsec += 2000000L;
            t.tv_sec += t.tv_nsec / 1000000000L;
            t.tv_nsec %= 1000000000L;
            pthread_cond_timedwait(&p->cv, &p->mu, &t);
        }
    }
    setState(env, p, ST_STOP);
    pthread_mutex_unlock(&p->mu);
    (*p->vm)->DetachCurrentThread(p->vm);
    return NULL;
}

static void stopPlay(lxPlayer *p)
{
    pthread_mutex_lock(&p->mu);
    p->quit = 1;
    pthread_cond_broadcast(&p->cv);
    pthread_mutex_unlock(&p->mu);
    if (p->running)
        pthread_join(p->th, NULL);
    p->running = 0;
}

JNIEXPORT jlong JNICALL Java_com_briviLio_lxAVPlayer_ntvPlayInit(JNIEnv *env, jobject obj, jstring key)
{
    const char *s;
    int ok;
    lxPlayer *p;
    jclass cls;

    if (key == NULL)
        return 0;
    s = (*env)->GetStringUTFChars(env, key, NULL);
    ok = accepted(s);
    (*env)->ReleaseStringUTFChars(env, key, s);
    if (!ok)
        return 0;
    p = calloc(1, sizeof(lxPlayer));
    (*env)->GetJavaVM(env, &p->vm);
    p->obj = (*env)->NewGlobalRef(env, obj);
    cls = (*env)->GetObjectClass(env, obj);
    p->onState = (*env)->GetMethodID(env, cls, "lgCallbacAVPlayerSate", "(JI)V");
    p->onStream = (*env)->GetMethodID(env, cls, "lgCallbacAVPlayerStream", "(J[BIII)V");
    p->clock = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/os/SystemClock"));
    p->uptime = (*env)->GetStaticMethodID(env, p->clock, "uptimeMillis", "()J");
    pthread_mutex_init(&p->mu, NULL);
    pthread_cond_init(&p->cv, NULL);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayer_ntvPlayRelease(JNIEnv *env, jobject obj, jlong h)
{
    lxPlayer *p = (lxPlayer *)(intptr_t)h;

    if (p == NULL)
        return;
    stopPlay(p);
    (*env)->DeleteGlobalRef(env, p->obj);
    (*env)->DeleteGlobalRef(env, p->clock);
    pthread_mutex_destroy(&p->mu);
    pthread_cond_destroy(&p->cv);
    free(p->buf);
    free(p->off);
    free(p->len);
    free(p);
}

JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayer_ntvStopPlay(JNIEnv *env, jobject obj, jlong h)
{
    if (h != 0)
        stopPlay((lxPlayer *)(intptr_t)h);
}

/* Pause (from playing) or continue (from paused). */
static void pauseOrGo(JNIEnv *env, jlong h, int from, int to)
{
    lxPlayer *p = (lxPlayer *)(intptr_t)h;

    if (p == NULL)
        return;
    pthread_mutex_lock(&p->mu);
    if (p->state == from)
        setState(env, p, to);
    pthread_cond_broadcast(&p->cv);
    pthread_mutex_unlock(&p->mu);
}

JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayer_ntvPausePlay(JNIEnv *env, jobject obj, jlong h)
{
    pauseOrGo(env, h, ST_PLAY, ST_PAUSE);
}

JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayer_ntvContinuePlay(JNIEnv *env, jobject obj, jlong h)
{
    pauseOrGo(env, h, ST_PAUSE, ST_PLAY);
}

JNIEXPORT void JNICALL Java_com_briviLio_lxAVPlayer_ntvSeekTimeMs(JNIEnv *env, jobject obj, jlong h, jdouble ms)
{
    lxPlayer *p = (lxPlayer *)(intptr_t)h;

    if (p == NULL)
        return;
    pthread_mutex_lock(&p->mu);
    p->pos = ms <= 0 ? 0 : ms >= (double)p->n * FRAME_MS ? p->n : (int)(ms / FRAME_MS);
    pthread_mutex_unlock(&p->mu);
}

/* Reads the file and finds its frames, the size from the first; 0 when it holds none. */
static int openFile(lxPlayer *p, const char *path)
{
    FILE *f = fopen(path, "rb");
    long size;
    size_t at = 0, k;
    int w, h;

    p->n = p->w = p->h = 0;
    if (f == NULL)
        return 0;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    p->buf = realloc(p->buf, size > 0 ? size : 1);
    size = size > 0 ? (long)fread(p->buf, 1, size, f) : 0;
    fclose(f);
    while ((k = lxJpegSize(p->buf + at, size - at, &w, &h)) > 0) {
        p->off = realloc(p->off, (p->n + 1) * sizeof(size_t));
        p->len = realloc(p->len, (p->n + 1) * sizeof(size_t));
        p->off[p->n] = at;
        p->len[p->n++] = k;
        at += k;
        if (p->n == 1) {
            p->w = w;
            p->h = h;
        }
    }
    return p->n;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxAVPlayer_ntvStartPlay(JNIEnv *env, jobject obj, jlong h, jint format, jstring url)
{
    lxPlayer *p = (lxPlayer *)(intptr_t)h;
    const char *s;
    int ok;

    if (p == NULL || url == NULL)
        return -1;
    stopPlay(p);
    s = (*env)->GetStringUTFChars(env, url, NULL);
    pthread_mutex_lock(&p->mu);
    ok = openFile(p, s);
    (*env)->ReleaseStringUTFChars(env, url, s);
    p->pos = 0;
    p->quit = 0;
    setState(env, p, ok ? ST_OPEN : ST_ERROR);
    pthread_mutex_unlock(&p->mu);
    if (!ok)
        return -1;
    p->running = pthread_create(&p->th, NULL, playLoop, p) == 0;
    return p->running ? 0 : -1;
}

/* One of the player's numbers, read under its lock; 0 for handle 0. */
static jint field(jlong h, size_t at)
{
    lxPlayer *p = (lxPlayer *)(intptr_t)h;
    jint v;

    if (p == NULL)
        return 0;
    pthread_mutex_lock(&p->mu);
    v = *(int *)((char *)p + at);
    pthread_mutex_unlock(&p->mu);
    return v;
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxAVPlayer_ntvPlayState(JNIEnv *env, jobject obj, jlong h)
{
    return field(h, offsetof(lxPlayer, state));
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxAVPlayer_ntvGetWidth(JNIEnv *env, jobject obj, jlong h)
{
    return field(h, offsetof(lxPlayer, w));
}

JNIEXPORT jint JNICALL Java_com_briviLio_lxAVPlayer_ntvGetHeight(JNIEnv *env, jobject obj, jlong h)
{
    return field(h, offsetof(lxPlayer, h));
}

JNIEXPORT jlong JNICALL Java_com_briviLio_lxAVPlayer_ntvGetCurTimeMs(JNIEnv *env, jobject obj, jlong h)
{
    return (jlong)field(h, offsetof(lxPlayer, pos)) * FRAME_MS;
}

JNIEXPORT jlong JNICALL Java_com_briviLio_lxAVPlayer_ntvGetDurTimeMs(JNIEnv *env, jobject obj, jlong h)
{
    return (jlong)field(h, offsetof(lxPlayer, n)) * FRAME_MS;
}

/* An I420 frame as w * h pixels for Bitmap.copyPixelsFromBuffer; null for a refused player or a
 * frame too short for its size. */
JNIEXPORT jintArray JNICALL Java_com_briviLio_lxAVPlayer_ntvYuv420ToArbg32(JNIEnv *env, jobject obj, jbyteArray yuv, jint w, jint h)
{
    jfieldID handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mlgpl", "J");
    jintArray out;
    jbyte *in;
    uint32_t *px;

    if ((*env)->GetLongField(env, obj, handle) == 0 || yuv == NULL || w < 1 || h < 1
            || (*env)->GetArrayLength(env, yuv) < (jlong)w * h + 2 * (jlong)((w + 1) / 2) * ((h + 1) / 2))
        return NULL;
    px = malloc((size_t)w * h * sizeof(uint32_t));
    in = (*env)->GetByteArrayElements(env, yuv, NULL);
    lxI420ToArgb((unsigned char *)in, w, h, px);
    (*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
    out = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, out, 0, w * h, (jint *)px);
    free(px);
    return out;
}
