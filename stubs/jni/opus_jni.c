/* JNI shim for com.lanmelio.mizudroid.opus.OpusCodec (library opus_jni): hands Opus to Debian's
 * libopus. PCM is mono 16 bit little-endian; one Opus packet a call. */
#include <opus/opus.h>
#include "jni_slots.h"

JNIEXPORT jlong JNICALL Java_com_lanmelio_mizudroid_opus_OpusCodec_open(JNIEnv *env, jobject thiz, jint rate, jboolean encode,
        jint bitrate, jint complexity, jint fec, jint dtx, jint loss) {
    int err = 0;
    if (!encode) return (jlong)(intptr_t)opus_decoder_create(rate, 1, &err);
    OpusEncoder *e = opus_encoder_create(rate, 1, OPUS_APPLICATION_VOIP, &err);
    if (!e) return 0;
    if (bitrate > 0) opus_encoder_ctl(e, OPUS_SET_BITRATE(bitrate));
    if (complexity > 0) opus_encoder_ctl(e, OPUS_SET_COMPLEXITY(complexity));
    opus_encoder_ctl(e, OPUS_SET_INBAND_FEC(fec > 0));
    opus_encoder_ctl(e, OPUS_SET_DTX(dtx > 0));
    if (loss > 0) opus_encoder_ctl(e, OPUS_SET_PACKET_LOSS_PERC(loss));
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL Java_com_lanmelio_mizudroid_opus_OpusCodec_run(JNIEnv *env, jobject thiz, jlong handle, jboolean encode,
        jbyteArray in, jint len, jbyteArray out) {
    int outLen = (*env)->GetArrayLength(env, out), n;
    if (!handle || len > (*env)->GetArrayLength(env, in)) return 0;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    int16_t *pcm = malloc((encode ? len : outLen) + 2);
    if (encode) {
        pcm_read(src, pcm, len / 2);
        n = opus_encode((OpusEncoder *)(intptr_t)handle, pcm, len / 2, (unsigned char *)dst, outLen);
    } else {
        n = opus_decode((OpusDecoder *)(intptr_t)handle, (unsigned char *)src, len, pcm, outLen / 2, 0);
        if (n > 0) { pcm_write(pcm, dst, n); n *= 2; }
    }
    free(pcm);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return n > 0 ? n : 0;
}

JNIEXPORT void JNICALL Java_com_lanmelio_mizudroid_opus_OpusCodec_close(JNIEnv *env, jobject thiz, jlong handle, jboolean encode) {
    if (!handle) return;
    if (encode) opus_encoder_destroy((OpusEncoder *)(intptr_t)handle);
    else opus_decoder_destroy((OpusDecoder *)(intptr_t)handle);
}
