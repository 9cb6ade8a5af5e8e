/* Stand-in JNI shim for com.lanmelio.mizudroid.sipstack.gsmnative (library gsm_jni): hands GSM 06.10
 * to Debian's libgsm. 320 PCM bytes (160 samples) make one 33 byte frame. */
#include <gsm.h>
#include "jni_slots.h"

#define PCM 320
#define FRAME 33

static void gsm_free(void *g) { gsm_destroy((gsm)g); }

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_gsmnative_initex(JNIEnv *env, jobject thiz, jint enc) {
    gsm g = gsm_create();
    return g ? slot_put(env, thiz, g, gsm_free) : 0;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_gsmnative_encodeex(JNIEnv *env, jobject thiz, jbyteArray in, jint len, jbyteArray out) {
    gsm g = slot_get(env, thiz);
    int frames = len / PCM;
    if (!g || frames * FRAME > (*env)->GetArrayLength(env, out) || len > (*env)->GetArrayLength(env, in)) return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *enc = (*env)->GetByteArrayElements(env, out, NULL);
    gsm_signal s[PCM / 2];
    for (int f = 0; f < frames; f++) {
        pcm_read(pcm + f * PCM, s, PCM / 2);
        gsm_encode(g, s, (gsm_byte *)enc + f * FRAME);
    }
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, enc, 0);
    return frames * FRAME;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_gsmnative_decodeex(JNIEnv *env, jobject thiz, jbyteArray in, jint len, jbyteArray out) {
    gsm g = slot_get(env, thiz);
    int frames = len / FRAME;
    if (!g || frames * PCM > (*env)->GetArrayLength(env, out) || len > (*env)->GetArrayLength(env, in)) return -1;
    jbyte *enc = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    gsm_signal s[PCM / 2];
    int n = 0;
    for (int f = 0; f < frames; f++) {
        if (gsm_decode(g, (gsm_byte *)enc + f * FRAME, s) < 0) break;
        pcm_write(s, pcm + f * PCM, PCM / 2);
        n += PCM;
    }
    (*env)->ReleaseByteArrayElements(env, in, enc, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return n;
}
