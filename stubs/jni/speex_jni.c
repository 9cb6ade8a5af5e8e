/* Stand-in JNI shim for com.lanmelio.mizudroid.sipstack.Mediaench (library speex_jni): hands echo
 * cancelling and noise suppression to Debian's speexdsp. An instance (index) is one preprocessor,
 * with an echo canceller when type > 0 (filter length: buffers frames). GMizuSpeexProcess with no
 * output buffer queues a played (far-end) frame for the echo canceller (up to QUEUED); with one, it
 * cleans captured input into it, each frame against the oldest queued played frame, or silence when
 * none is queued: every captured frame passes the canceller (and its DC notch, which delays it), not
 * only those a played frame came in time for. This host has no communication device to disable and
 * no device volume to check. */
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include <pthread.h>
#include <string.h>
#include "jni_slots.h"

#define INSTANCES 16
#define QUEUED 3
typedef struct { SpeexEchoState *echo; SpeexPreprocessState *pre; int frame, played; int16_t *ref; } aec;
static aec *inst[INSTANCES];
/* The player's thread feeds played frames, the canceller's thread cleans captured ones and the
 * recorder's makes and frees instances: one lock keeps them from using a state being freed. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void aec_free(int i) {
    if (i < 0 || i >= INSTANCES || !inst[i]) return;
    if (inst[i]->echo) speex_echo_state_destroy(inst[i]->echo);
    speex_preprocess_state_destroy(inst[i]->pre);
    free(inst[i]->ref);
    free(inst[i]);
    inst[i] = NULL;
}

static jint gmizuspeexinit(JNIEnv *env, jclass c, jint index, jint type,
        jint rate, jint nframes, jint buffers, jint complexity, jfloat priority, jint echo_quality, jint noise_control) {
    if (index < 0 || index >= INSTANCES || nframes <= 0 || rate <= 0) return 0;
    aec_free(index);
    aec *a = calloc(1, sizeof *a);
    a->frame = nframes;
    a->pre = speex_preprocess_state_init(nframes, rate);
    a->ref = calloc(QUEUED, nframes * 2);
    if (type > 0) {
        a->echo = speex_echo_state_init(nframes, nframes * (buffers > 0 ? buffers : 10));
        speex_echo_ctl(a->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
        speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, a->echo);
    }
    int on = noise_control > 0;
    speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_DENOISE, &on);
    inst[index] = a;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GMizuSpeexInit(JNIEnv *env, jclass c, jint index, jint type,
        jint rate, jint nframes, jint buffers, jint complexity, jfloat priority, jint echo_quality, jint noise_control) {
    pthread_mutex_lock(&lock);
    jint r = gmizuspeexinit(env, c, index, type, rate, nframes, buffers, complexity, priority, echo_quality, noise_control);
    pthread_mutex_unlock(&lock);
    return r;
}

static jint gmizuspeexprocess(JNIEnv *env, jclass c, jint index,
        jbyteArray in, jint bytes0, jbyteArray out, jint bytes) {
    if (index < 0 || index >= INSTANCES || !inst[index] || !in || bytes0 > (*env)->GetArrayLength(env, in)) return 0;
    aec *a = inst[index];
    int fb = a->frame * 2, frames = bytes0 / fb;
    if (frames <= 0) return 0;
    int16_t *x = malloc(fb), *y = malloc(fb);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    if (!out || bytes <= 0) {
        for (int f = 0; a->echo && f < frames && a->played < QUEUED; f++)
            pcm_read(src + f * fb, a->ref + a->played++ * a->frame, a->frame);
        (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
        free(x); free(y);
        return frames * fb;
    }
    if (bytes < frames * fb) frames = bytes / fb;
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    for (int f = 0; f < frames; f++) {
        pcm_read(src + f * fb, x, a->frame);
        if (a->echo) {
            speex_echo_cancellation(a->echo, x, a->ref, y);
            if (a->played > 0) memmove(a->ref, a->ref + a->frame, --a->played * fb);
            memset(a->ref + a->played * a->frame, 0, fb);
        } else memcpy(y, x, fb);
        speex_preprocess_run(a->pre, y);
        pcm_write(y, dst + f * fb, a->frame);
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    free(x); free(y);
    return frames * fb;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GMizuSpeexProcess(JNIEnv *env, jclass c, jint index,
        jbyteArray in, jint bytes0, jbyteArray out, jint bytes) {
    pthread_mutex_lock(&lock);
    jint r = gmizuspeexprocess(env, c, index, in, bytes0, out, bytes);
    pthread_mutex_unlock(&lock);
    return r;
}

static jint gmizuspeexdestroy(JNIEnv *env, jclass c, jint index) {
    aec_free(index);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GMizuSpeexDestroy(JNIEnv *env, jclass c, jint index) {
    pthread_mutex_lock(&lock);
    jint r = gmizuspeexdestroy(env, c, index);
    pthread_mutex_unlock(&lock);
    return r;
}

static jint gdestroy(JNIEnv *env, jclass c, jint instance) {
    for (int i = 0; i < INSTANCES; i++) aec_free(i);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GDestroy(JNIEnv *env, jclass c, jint instance) {
    pthread_mutex_lock(&lock);
    jint r = gdestroy(env, c, instance);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GDisableCommDevice(JNIEnv *env, jclass c, jint instance) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_Mediaench_GAudioCheckVolume(JNIEnv *env, jclass c, jint mode) {
    return 0;
}
