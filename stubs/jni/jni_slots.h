/* Stand-in helper for the JNI shims in stubs/jni: keeps one native codec state per Java object,
 * since the Java classes hold no handle. A slot whose object was collected is freed and reused. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <pthread.h>

#define SLOTS 64
typedef void (*slot_free)(void *state);
typedef struct { jweak ref; void *state; slot_free fr; } slot;
static slot slots[SLOTS];
static pthread_mutex_t slot_lock = PTHREAD_MUTEX_INITIALIZER;

static inline void *slot_get(JNIEnv *env, jobject thiz) {
    void *state = NULL;
    pthread_mutex_lock(&slot_lock);
    for (int i = 0; i < SLOTS && !state; i++)
        if (slots[i].ref && (*env)->IsSameObject(env, slots[i].ref, thiz)) state = slots[i].state;
    pthread_mutex_unlock(&slot_lock);
    return state;
}

static inline int slot_put_locked(JNIEnv *env, jobject thiz, void *state, slot_free fr) {
    for (int i = 0; i < SLOTS; i++) {
        slot *s = &slots[i];
        if (s->ref && (*env)->IsSameObject(env, s->ref, thiz)) { s->fr(s->state); s->state = state; s->fr = fr; return 1; }
    }
    for (int i = 0; i < SLOTS; i++) {
        slot *s = &slots[i];
        if (s->ref && !(*env)->IsSameObject(env, s->ref, NULL)) continue;
        if (s->ref) { s->fr(s->state); (*env)->DeleteWeakGlobalRef(env, s->ref); }
        s->ref = (*env)->NewWeakGlobalRef(env, thiz); s->state = state; s->fr = fr;
        return 1;
    }
    fr(state);
    return 0;
}

static inline int slot_put(JNIEnv *env, jobject thiz, void *state, slot_free fr) {
    pthread_mutex_lock(&slot_lock);
    int ok = slot_put_locked(env, thiz, state, fr);
    pthread_mutex_unlock(&slot_lock);
    return ok;
}

/* PCM in the Java byte arrays is 16 bit little-endian */
static inline void pcm_read(const jbyte *b, int16_t *s, int n) {
    for (int i = 0; i < n; i++) s[i] = (int16_t)((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
}
static inline void pcm_write(const int16_t *s, jbyte *b, int n) {
    for (int i = 0; i < n; i++) { b[2 * i] = (jbyte)(s[i] & 0xff); b[2 * i + 1] = (jbyte)(s[i] >> 8); }
}
