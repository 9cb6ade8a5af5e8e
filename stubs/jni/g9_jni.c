/* Stand-in JNI shim for com.lanmelio.mizudroid.sipstack.g9main (library g9_jni): hands G.729 to
 * Debian's bcg729. 160 PCM bytes (80 samples, 10 ms) make one 10 byte frame. */
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>
#include "jni_slots.h"

#define PCM 160
#define FRAME 10

typedef struct { int enc; void *ctx; } g9state;

static void g9_free(void *p) {
    g9state *st = p;
    if (st->enc) closeBcg729EncoderChannel(st->ctx); else closeBcg729DecoderChannel(st->ctx);
    free(st);
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_g9main_initex(JNIEnv *env, jobject thiz, jint enc) {
    g9state *st = malloc(sizeof *st);
    st->enc = enc;
    st->ctx = enc ? (void *)initBcg729EncoderChannel(0) : (void *)initBcg729DecoderChannel();
    if (!st->ctx) { free(st); return 0; }
    return slot_put(env, thiz, st, g9_free);
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_g9main_encodeex(JNIEnv *env, jobject thiz, jbyteArray in, jint len, jbyteArray out) {
    g9state *st = slot_get(env, thiz);
    int frames = len / PCM, n = 0;
    if (!st || !st->enc || frames * FRAME > (*env)->GetArrayLength(env, out) || len > (*env)->GetArrayLength(env, in)) return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *enc = (*env)->GetByteArrayElements(env, out, NULL);
    int16_t s[PCM / 2];
    for (int f = 0; f < frames; f++) {
        uint8_t blen = 0;
        pcm_read(pcm + f * PCM, s, PCM / 2);
        bcg729Encoder(st->ctx, s, (uint8_t *)enc + n, &blen);
        n += blen;
    }
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, enc, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_sipstack_g9main_decodeex(JNIEnv *env, jobject thiz, jbyteArray in, jint len, jbyteArray out) {
    g9state *st = slot_get(env, thiz);
    int frames = len / FRAME;
    if (!st || st->enc || frames * PCM > (*env)->GetArrayLength(env, out) || len > (*env)->GetArrayLength(env, in)) return -1;
    jbyte *enc = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, NULL);
    int16_t s[PCM / 2];
    for (int f = 0; f < frames; f++) {
        bcg729Decoder(st->ctx, (uint8_t *)enc + f * FRAME, FRAME, 0, 0, 0, s);
        pcm_write(s, pcm + f * PCM, PCM / 2);
    }
    (*env)->ReleaseByteArrayElements(env, in, enc, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return frames * PCM;
}
