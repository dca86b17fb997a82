/*
 * Stand-in for the native library "solribex" (renderer, face tracker, licence client), built into
 * libsolribex.so and used only on the host, under Robolectric. It implements every JNI method of
 * ai.solribex.core (NativeEngineSession and its companion, NativeSolriBexEngine, NativeRenderer,
 * NativeFaceTracker, SolriBex).
 *
 * What it does: handles are real allocations that remember what the setters sent; frames pass
 * through (process returns the input texture); a filter name not seen before is asked once from
 * the caller's decodeBitmap; the pass tap reports the returned texture as the FINAL pass; capture
 * calls return zeroed buffers of the right size; face anchors and the lip captures are derived
 * from the face points the caller hands in; the licence client always refuses. Its licence and
 * lease plans name the server set in the system property solribex.licenseServer (none when unset),
 * and SolriBex makes the HTTPS calls.
 * What it does not do: no GL, no pixel processing, no face or hand tracking (no hand anchors), no
 * networking of its own, no licence is ever granted.
 */
#include <jni.h>

#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* JNI entry points: Java_ai_solribex_core_<Class>_<method>. */
#define JNI_FN(cls, type, name) JNIEXPORT type JNICALL Java_ai_solribex_core_##cls##_##name
#define SESSION_FN(type, name) JNI_FN(NativeEngineSession, type, name)
#define ENGINE_FN(type, name) JNI_FN(NativeSolriBexEngine, type, name)
#define RENDERER_FN(type, name) JNI_FN(NativeRenderer, type, name)
#define TRACKER_FN(type, name) JNI_FN(NativeFaceTracker, type, name)
#define LICENCE_FN(type, name) JNI_FN(SolriBex, type, name)

#define PASS_FINAL 99
#define TEX_BASE 0x5000
#define RESULT_SLOTS 11

/* ---- shared helpers ---- */

/* One filter name already handed to decodeBitmap. */
typedef struct name_node {
    struct name_node *next;
    char name[];
} name_node;

static int has_name(const name_node *n, const char *name) {
    for (; n != NULL; n = n->next)
        if (strcmp(n->name, name) == 0) return 1;
    return 0;
}

static void add_name(name_node **list, const char *name) {
    size_t len = strlen(name);
    name_node *n = malloc(sizeof(*n) + len + 1);
    if (n == NULL) return;
    memcpy(n->name, name, len + 1);
    n->next = *list;
    *list = n;
}

static void free_names(name_node *n) {
    while (n != NULL) {
        name_node *next = n->next;
        free(n);
        n = next;
    }
}

/* malloc'd copy of a Java string; NULL for a null string. */
static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    size_t len = strlen(c);
    char *copy = malloc(len + 1);
    if (copy != NULL) memcpy(copy, c, len + 1);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Replaces a remembered string with a copy of s. */
static void set_string(JNIEnv *env, char **slot, jstring s) {
    free(*slot);
    *slot = dup_string(env, s);
}

/* Byte count w*h*num/den, or 0 when it is negative or does not fit a Java array. */
static jsize buffer_size(jint w, jint h, long long num, long long den) {
    long long n = (long long)w * (long long)h * num / den;
    return (w <= 0 || h <= 0 || n > INT_MAX) ? 0 : (jsize)n;
}

static jbyteArray new_bytes(JNIEnv *env, jsize n) {
    return (*env)->NewByteArray(env, n); /* zero-filled by the JVM */
}

static jlong now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/*
 * Asks obj.decodeBitmap("solribex/luts/<name>.png") once per name, as a renderer loading a LUT
 * would. Returns 0 when a Java exception is pending, 1 otherwise.
 */
static int load_filter(JNIEnv *env, jobject obj, name_node **loaded, jstring filter) {
    if (filter == NULL) return 1;
    const char *name = (*env)->GetStringUTFChars(env, filter, NULL);
    if (name == NULL) return 0;
    int ok = 1;
    if (!has_name(*loaded, name)) {
        size_t size = strlen(name) + sizeof("solribex/luts/.png");
        char *path = malloc(size);
        jstring jpath = NULL;
        if (path != NULL) {
            snprintf(path, size, "solribex/luts/%s.png", name);
            jpath = (*env)->NewStringUTF(env, path);
            free(path);
        }
        jclass cls = (*env)->GetObjectClass(env, obj);
        jmethodID mid = (*env)->GetMethodID(env, cls,
            "decodeBitmap", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
        if (jpath != NULL && mid != NULL) {
            jobject bitmap = (*env)->CallObjectMethod(env, obj, mid, jpath);
            if (bitmap != NULL) (*env)->DeleteLocalRef(env, bitmap);
        }
        ok = !(*env)->ExceptionCheck(env) && jpath != NULL && mid != NULL;
        if (ok) add_name(loaded, name);
        if (jpath != NULL) (*env)->DeleteLocalRef(env, jpath);
        (*env)->DeleteLocalRef(env, cls);
    }
    (*env)->ReleaseStringUTFChars(env, filter, name);
    return ok;
}

/* Reports texture as the FINAL pass through obj.onPass. Returns 0 when an exception is pending. */
static int report_final(JNIEnv *env, jobject obj, jint texture, jint w, jint h) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, "onPass", "(IIIILjava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) return 0;
    jstring variant = (*env)->NewStringUTF(env, "");
    if (variant == NULL) return 0;
    (*env)->CallVoidMethod(env, obj, mid, (jint)PASS_FINAL, texture, w, h, variant);
    (*env)->DeleteLocalRef(env, variant);
    return !(*env)->ExceptionCheck(env);
}

/*
 * What the last frame handed in: its size, the face points (in the caller's pixel units) and their
 * box, and the lipstick it asked for. Face anchors and the lip captures are answered from it.
 */
typedef struct {
    jint w, h;
    jfloat *points;      /* x, y pairs; NULL when the frame had no face */
    jsize count;
    jfloat box[4];       /* left, top, right, bottom of the points */
    jfloat lip[6];       /* debugCaptureLipInput, lipstick r, g, b, a, strength (params 39..44) */
} last_frame;

#define PARAM_LIP_INPUT 39
#define LIP_SIGMA 2.0f               /* mask feather in pixels, fixed here */
#define LIP_MASK_TEXTURE (TEX_BASE + 0x1000)
#define LIP_INPUT_TEXTURE (TEX_BASE + 0x1001)

static void remember_frame(JNIEnv *env, last_frame *f, jint w, jint h, jfloatArray points,
        jfloatArray params) {
    free(f->points);
    memset(f, 0, sizeof(*f));
    f->w = w;
    f->h = h;
    if (params != NULL && (*env)->GetArrayLength(env, params) >= PARAM_LIP_INPUT + 6)
        (*env)->GetFloatArrayRegion(env, params, PARAM_LIP_INPUT, 6, f->lip);
    jsize n = points != NULL ? (*env)->GetArrayLength(env, points) & ~1 : 0;
    if (n == 0 || (f->points = malloc(n * sizeof(jfloat))) == NULL) return;
    (*env)->GetFloatArrayRegion(env, points, 0, n, f->points);
    f->count = n;
    f->box[0] = f->box[2] = f->points[0];
    f->box[1] = f->box[3] = f->points[1];
    for (jsize i = 2; i < n; i += 2) {
        jfloat x = f->points[i], y = f->points[i + 1];
        if (x < f->box[0]) f->box[0] = x;
        if (y < f->box[1]) f->box[1] = y;
        if (x > f->box[2]) f->box[2] = x;
        if (y > f->box[3]) f->box[3] = y;
    }
}

/* Lipstick on (strength and alpha above 0) on a frame with a face. */
static int lip_frame(const last_frame *f) {
    return f->points != NULL && f->lip[4] > 0.0f && f->lip[5] > 0.0f;
}

static jfloatArray new_floats(JNIEnv *env, const jfloat *v, jsize n) {
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (out != NULL && n > 0) (*env)->SetFloatArrayRegion(env, out, 0, n, v);
    return out;
}

/*
 * One 29-float FaceAnchor record (id 0) for the last frame's face: the points' box as the rect,
 * the ten anchors placed at fixed spots in that box, no pose and no flags. Empty without a face.
 */
static jfloatArray face_anchors(JNIEnv *env, const last_frame *f) {
    if (f->points == NULL || f->w <= 0 || f->h <= 0) return new_floats(env, NULL, 0);
    const jfloat l = f->box[0] / f->w, t = f->box[1] / f->h;
    const jfloat r = f->box[2] / f->w, b = f->box[3] / f->h;
#define AT(fx, fy) l + (fx) * (r - l), t + (fy) * (b - t)
    const jfloat record[29] = {
        0.0f, l, t, r, b,
        /* forehead top, brow centre, left eye, right eye, eyes centre */
        AT(0.5f, 0.0f), AT(0.5f, 0.3f), AT(0.3f, 0.4f), AT(0.7f, 0.4f), AT(0.5f, 0.4f),
        /* nose tip, mouth centre, chin, left cheek, right cheek */
        AT(0.5f, 0.6f), AT(0.5f, 0.8f), AT(0.5f, 1.0f), AT(0.15f, 0.65f), AT(0.85f, 0.65f),
        0.0f, 0.0f, 0.0f, 0.0f, /* yaw, pitch, roll, flags */
    };
#undef AT
    return new_floats(env, record, 29);
}

/* [texture, width, height] of the lip mask, or of the lip input when it was kept; else null. */
static jintArray lip_texture(JNIEnv *env, const last_frame *f, jboolean mask) {
    if (!lip_frame(f) || (!mask && f->lip[0] == 0.0f)) return NULL;
    const jint v[3] = {mask ? LIP_MASK_TEXTURE : LIP_INPUT_TEXTURE, f->w, f->h};
    jintArray out = (*env)->NewIntArray(env, 3);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 3, v);
    return out;
}

/* width, height, rgba, strength, sigma, box, landmarks: the layout captureLipDebugJson reads. */
static jfloatArray lip_floats(JNIEnv *env, const last_frame *f) {
    if (!lip_frame(f)) return NULL;
    jfloat *v = malloc((12 + f->count) * sizeof(jfloat));
    if (v == NULL) return NULL;
    v[0] = (jfloat)f->w;
    v[1] = (jfloat)f->h;
    memcpy(v + 2, f->lip + 1, 5 * sizeof(jfloat));
    v[7] = LIP_SIGMA;
    memcpy(v + 8, f->box, 4 * sizeof(jfloat));
    memcpy(v + 12, f->points, f->count * sizeof(jfloat));
    jfloatArray out = new_floats(env, v, 12 + f->count);
    free(v);
    return out;
}

/* ---- NativeEngineSession ---- */

typedef struct {
    jint stored_backend, max_faces;
    jfloat frame_budget;
    jint bg_mode, bg_image_w, bg_image_h, bg_texture, bg_texture_w, bg_texture_h;
    jfloat bg_blur;
    jboolean bg_texture_oes, chroma_on, low_light_on, low_light_auto, face_anchors, hand_anchors;
    jfloat studio[9], chroma[6];
    jfloat low_light[4]; /* strength, denoise, exposure, temperature */
    jfloat makeup[6];    /* blush, eyebrow, eye, eyeshadow, aegyo sal, lens */
    char *seg_model_path, *blush_id, *eyebrow_id, *eye_id, *lens_id, *sticker_path, *hand_bundle;
    jint next_texture;
    long frames;
    name_node *luts;
    last_frame last;
} session;

#define SESSION(h) ((session *)(intptr_t)(h))

SESSION_FN(jlong, nativeCreate)(JNIEnv *env, jobject thiz, jobject assets, jint storedBackend) {
    session *s = calloc(1, sizeof(*s));
    if (s == NULL) return 0;
    s->stored_backend = storedBackend;
    s->max_faces = 1;
    s->frame_budget = 33.333332f;
    s->bg_blur = -1.0f;
    return (jlong)(intptr_t)s;
}

SESSION_FN(jintArray, nativeProcess)(JNIEnv *env, jobject thiz, jlong handle, jint texture, jint w,
        jint h, jfloatArray params, jstring styleKey, jstring luts, jboolean passTap,
        jboolean external, jfloatArray points, jfloatArray depth, jlong timeNs) {
    session *s = SESSION(handle);
    if (s != NULL) {
        if (!load_filter(env, thiz, &s->luts, luts)) return NULL;
        s->frames++;
        remember_frame(env, &s->last, w, h, points, params);
    }
    if (passTap && !report_final(env, thiz, texture, w, h)) return NULL;
    /* Slots 1, 4, 5 (float bits of 0f), 3 (no tracker) and 6 (no error) stay 0. */
    jint r[RESULT_SLOTS] = {0};
    r[0] = texture;            /* nothing is rendered: the frame passes through */
    r[2] = points != NULL;     /* a face only when the caller supplies points */
    r[7] = 2;                  /* threads */
    r[8] = 1;                  /* detection ran */
    r[9] = points != NULL;     /* face count */
    r[10] = s != NULL ? s->max_faces : 1;
    jintArray out = (*env)->NewIntArray(env, RESULT_SLOTS);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, RESULT_SLOTS, r);
    return out;
}

/* A texture id of the stand-in's own, never the input id. */
static jint own_texture(session *s, jint input) {
    if (s == NULL) return 0;
    jint id = TEX_BASE + (++s->next_texture & 0xfff);
    if (id == input) id = TEX_BASE + (++s->next_texture & 0xfff);
    return id;
}

SESSION_FN(jint, nativeIngestTexture)(JNIEnv *env, jobject thiz, jlong handle, jint textureId,
        jint width, jint height, jboolean isOes, jfloatArray stMatrix, jint rotation,
        jboolean mirrorH, jboolean mirrorV) {
    return own_texture(SESSION(handle), textureId);
}

SESSION_FN(jint, nativeIngestYuv)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data,
        jint format, jint width, jint height, jint rotation, jboolean mirrorH, jboolean mirrorV,
        jboolean fullRange) {
    return own_texture(SESSION(handle), 0);
}

SESSION_FN(jint, nativeIngestYuvPlanes)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray y,
        jint yStride, jbyteArray u, jint uStride, jint uPixelStride, jbyteArray v, jint vStride,
        jint vPixelStride, jint width, jint height, jint rotation, jboolean mirrorH,
        jboolean mirrorV, jboolean fullRange) {
    return own_texture(SESSION(handle), 0);
}

SESSION_FN(jbyteArray, nativeCaptureYuv)(JNIEnv *env, jobject thiz, jlong handle, jint textureId,
        jint width, jint height, jint format, jint rotation, jboolean mirrorH, jboolean mirrorV,
        jboolean restoreOrientation, jboolean fullRange) {
    return new_bytes(env, buffer_size(width, height, 3, 2));
}

SESSION_FN(jstring, nativeDrain)(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = SESSION(handle);
    if (s == NULL) return (*env)->NewStringUTF(env, "");
    char text[64];
    snprintf(text, sizeof(text), "frames=%ld", s->frames);
    s->frames = 0;
    return (*env)->NewStringUTF(env, text);
}

SESSION_FN(void, nativeSetFrameBudget)(JNIEnv *env, jobject thiz, jlong handle, jfloat ms) {
    if (SESSION(handle) != NULL) SESSION(handle)->frame_budget = ms;
}

SESSION_FN(void, nativeSetMaxFaces)(JNIEnv *env, jobject thiz, jlong handle, jint maxFaces) {
    if (SESSION(handle) != NULL) SESSION(handle)->max_faces = maxFaces;
}

SESSION_FN(void, nativeSetVirtualBackground)(JNIEnv *env, jobject thiz, jlong handle, jint mode,
        jfloat blurStrength) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    s->bg_mode = mode;
    s->bg_blur = blurStrength;
}

SESSION_FN(void, nativeSetVirtualBackgroundImage)(JNIEnv *env, jobject thiz, jlong handle,
        jint width, jint height, jbyteArray rgba) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    s->bg_image_w = rgba != NULL ? width : 0;
    s->bg_image_h = rgba != NULL ? height : 0;
}

SESSION_FN(void, nativeSetVirtualBackgroundTexture)(JNIEnv *env, jobject thiz, jlong handle,
        jint textureId, jint width, jint height, jboolean isOes, jfloatArray stMatrix) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    s->bg_texture = textureId;
    s->bg_texture_w = width;
    s->bg_texture_h = height;
    s->bg_texture_oes = isOes;
}

SESSION_FN(void, nativeSetSegmentationModelPath)(JNIEnv *env, jobject thiz, jlong handle,
        jstring path) {
    if (SESSION(handle) != NULL) set_string(env, &SESSION(handle)->seg_model_path, path);
}

SESSION_FN(void, nativeSetStudioLighting)(JNIEnv *env, jobject thiz, jlong handle, jfloat bgDim,
        jfloat bgDesaturate, jfloat bgWarmth, jfloat fgLift, jfloat rimLight, jfloat rimAngleDeg,
        jfloat rimR, jfloat rimG, jfloat rimB) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    const jfloat v[9] = {bgDim, bgDesaturate, bgWarmth, fgLift, rimLight, rimAngleDeg,
                         rimR, rimG, rimB};
    memcpy(s->studio, v, sizeof(v));
}

SESSION_FN(void, nativeSetChromaKey)(JNIEnv *env, jobject thiz, jlong handle, jboolean enabled,
        jfloat keyR, jfloat keyG, jfloat keyB, jfloat similarity, jfloat smoothness, jfloat spill) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    const jfloat v[6] = {keyR, keyG, keyB, similarity, smoothness, spill};
    s->chroma_on = enabled;
    memcpy(s->chroma, v, sizeof(v));
}

SESSION_FN(void, nativeSetLowLight)(JNIEnv *env, jobject thiz, jlong handle, jboolean enabled,
        jfloat strength, jboolean autoAdapt, jfloat denoise, jfloat exposure, jfloat temperature) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    const jfloat v[4] = {strength, denoise, exposure, temperature};
    s->low_light_on = enabled;
    s->low_light_auto = autoAdapt;
    memcpy(s->low_light, v, sizeof(v));
}

SESSION_FN(void, nativeSetSubMakeup)(JNIEnv *env, jobject thiz, jlong handle, jstring blushId,
        jfloat blushStrength, jstring eyebrowId, jfloat eyebrowStrength, jstring eyeId,
        jfloat eyeStrength, jfloat eyeshadowScale, jfloat aegyoSalScale, jstring contactLensId,
        jfloat contactLensScale) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    const jfloat v[6] = {blushStrength, eyebrowStrength, eyeStrength, eyeshadowScale,
                         aegyoSalScale, contactLensScale};
    set_string(env, &s->blush_id, blushId);
    set_string(env, &s->eyebrow_id, eyebrowId);
    set_string(env, &s->eye_id, eyeId);
    set_string(env, &s->lens_id, contactLensId);
    memcpy(s->makeup, v, sizeof(v));
}

SESSION_FN(void, nativeSetSticker)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    if (SESSION(handle) != NULL) set_string(env, &SESSION(handle)->sticker_path, path);
}

SESSION_FN(void, nativeSetFaceAnchorEnabled)(JNIEnv *env, jobject thiz, jlong handle,
        jboolean enabled) {
    if (SESSION(handle) != NULL) SESSION(handle)->face_anchors = enabled;
}

SESSION_FN(jfloatArray, nativeLastFaceAnchors)(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = SESSION(handle);
    return s != NULL && s->face_anchors ? face_anchors(env, &s->last) : new_floats(env, NULL, 0);
}

SESSION_FN(void, nativeSetHandBundle)(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    if (SESSION(handle) != NULL) set_string(env, &SESSION(handle)->hand_bundle, path);
}

SESSION_FN(void, nativeSetHandAnchorEnabled)(JNIEnv *env, jobject thiz, jlong handle,
        jboolean enabled) {
    if (SESSION(handle) != NULL) SESSION(handle)->hand_anchors = enabled;
}

SESSION_FN(jfloatArray, nativeLastHandAnchors)(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewFloatArray(env, 0);
}

SESSION_FN(void, nativeReset)(JNIEnv *env, jobject thiz, jlong handle) {
    if (SESSION(handle) != NULL) SESSION(handle)->frames = 0;
}

SESSION_FN(jbyteArray, nativeCapture)(JNIEnv *env, jobject thiz, jlong handle, jint texture, jint w,
        jint h) {
    return new_bytes(env, buffer_size(w, h, 4, 1));
}

SESSION_FN(jintArray, nativeDebugTexture)(JNIEnv *env, jobject thiz, jlong handle, jboolean mask) {
    return SESSION(handle) != NULL ? lip_texture(env, &SESSION(handle)->last, mask) : NULL;
}

SESSION_FN(jfloatArray, nativeDebugFloats)(JNIEnv *env, jobject thiz, jlong handle) {
    return SESSION(handle) != NULL ? lip_floats(env, &SESSION(handle)->last) : NULL;
}

SESSION_FN(jstring, nativeError)(JNIEnv *env, jobject thiz, jlong handle) {
    return (*env)->NewStringUTF(env, "");
}

SESSION_FN(void, nativeRelease)(JNIEnv *env, jobject thiz, jlong handle) {
    session *s = SESSION(handle);
    if (s == NULL) return;
    free(s->seg_model_path);
    free(s->blush_id);
    free(s->eyebrow_id);
    free(s->eye_id);
    free(s->lens_id);
    free(s->sticker_path);
    free(s->hand_bundle);
    free_names(s->luts);
    free(s->last.points);
    free(s);
}

/* Companion @JvmStatic external: a static native method on the outer class. */
SESSION_FN(jstring, nativeValidateSticker)(JNIEnv *env, jclass cls, jstring path) {
    char *p = dup_string(env, path);
    if (path != NULL && p == NULL) return NULL; /* out of memory: an exception may be pending */
    struct stat st;
    if (p != NULL && stat(p, &st) == 0) {
        free(p);
        return NULL;
    }
    const char *shown = p != NULL ? p : "null";
    size_t size = strlen(shown) + sizeof("Sticker path does not exist: ");
    char *msg = malloc(size);
    jstring out = NULL;
    if (msg != NULL) {
        snprintf(msg, size, "Sticker path does not exist: %s", shown);
        out = (*env)->NewStringUTF(env, msg);
        free(msg);
    }
    free(p);
    return out;
}

/* ---- NativeSolriBexEngine ---- */

ENGINE_FN(jlong, nativeSaveState)(JNIEnv *env, jobject thiz) {
    return (jlong)(intptr_t)calloc(1, sizeof(jlong)); /* nothing to save: a token allocation */
}

ENGINE_FN(void, nativeRestoreState)(JNIEnv *env, jobject thiz, jlong state) {
    if (state != 0) free((void *)(intptr_t)state);
}

/* Companion @JvmStatic external: a static native method on the outer class. */
ENGINE_FN(jstring, nativeVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.4.5-host-stand-in");
}

/* ---- NativeRenderer ---- */

typedef struct {
    int prepared;
    long frames;
    name_node *luts;
    last_frame last;
} renderer;

#define RENDERER(h) ((renderer *)(intptr_t)(h))

RENDERER_FN(jlong, nativeCreate)(JNIEnv *env, jobject thiz, jobject assets) {
    return (jlong)(intptr_t)calloc(1, sizeof(renderer));
}

RENDERER_FN(void, nativePrepare)(JNIEnv *env, jobject thiz, jlong h) {
    if (RENDERER(h) != NULL) RENDERER(h)->prepared = 1;
}

RENDERER_FN(jint, nativeProcess)(JNIEnv *env, jobject thiz, jlong h, jint tex, jint w, jint h2,
        jfloatArray points, jfloatArray depth, jfloatArray style, jstring key, jstring filterName,
        jboolean tap, jobjectArray extraFaces) {
    renderer *r = RENDERER(h);
    if (r != NULL) {
        if (!load_filter(env, thiz, &r->luts, filterName)) return 0;
        r->frames++;
        remember_frame(env, &r->last, w, h2, points, style);
    }
    if (tap && !report_final(env, thiz, tex, w, h2)) return 0;
    return tex; /* nothing is rendered: the frame passes through */
}

RENDERER_FN(jstring, nativeFailure)(JNIEnv *env, jobject thiz, jlong h) {
    return (*env)->NewStringUTF(env, "");
}

RENDERER_FN(void, nativeReset)(JNIEnv *env, jobject thiz, jlong h) {
    if (RENDERER(h) != NULL) RENDERER(h)->frames = 0;
}

RENDERER_FN(jbyteArray, nativeCapture)(JNIEnv *env, jobject thiz, jlong h, jint tex, jint w,
        jint h2) {
    return new_bytes(env, buffer_size(w, h2, 4, 1));
}

RENDERER_FN(jintArray, nativeDebugTexture)(JNIEnv *env, jobject thiz, jlong h, jboolean mask) {
    return RENDERER(h) != NULL ? lip_texture(env, &RENDERER(h)->last, mask) : NULL;
}

RENDERER_FN(jfloatArray, nativeDebugFloats)(JNIEnv *env, jobject thiz, jlong h) {
    return RENDERER(h) != NULL ? lip_floats(env, &RENDERER(h)->last) : NULL;
}

RENDERER_FN(void, nativeRelease)(JNIEnv *env, jobject thiz, jlong h) {
    renderer *r = RENDERER(h);
    if (r == NULL) return;
    free_names(r->luts);
    free(r->last.points);
    free(r);
}

/* ---- NativeFaceTracker ---- */

typedef struct {
    jint threads;
    int tuned;
    long frames;
} tracker;

#define TRACKER(h) ((tracker *)(intptr_t)(h))

TRACKER_FN(jlong, nativeCreate)(JNIEnv *env, jobject thiz, jobject assets, jint backend,
        jint override) {
    tracker *t = calloc(1, sizeof(*t));
    if (t == NULL) return 0;
    t->threads = override > 0 ? override : backend > 0 ? backend : 2;
    t->tuned = backend >= 0 || override >= 0; /* override -1 means none was given */
    return (jlong)(intptr_t)t;
}

TRACKER_FN(jobjectArray, nativeTrack)(JNIEnv *env, jobject thiz, jlong h, jint tex, jint w, jint h2,
        jlong frame, jboolean trace) {
    tracker *t = TRACKER(h);
    if (t != NULL) {
        t->frames++;
        t->tuned = 1; /* tuning finishes on the first frame, keeping the thread count */
    }
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    if (object_class == NULL) return NULL;
    /* Slots 0..4 (faces, depth, trace tensors) stay null: no face is ever found. */
    jobjectArray out = (*env)->NewObjectArray(env, 7, object_class, NULL);
    (*env)->DeleteLocalRef(env, object_class);
    if (out == NULL) return NULL;
    const jfloat stats[4] = {0.0f, (jfloat)(t != NULL ? t->threads : 2),
                             (t != NULL && t->tuned) ? 1.0f : 0.0f, 0.0f};
    jfloatArray st = (*env)->NewFloatArray(env, 4);
    if (st == NULL) return NULL;
    (*env)->SetFloatArrayRegion(env, st, 0, 4, stats);
    (*env)->SetObjectArrayElement(env, out, 5, st);
    (*env)->DeleteLocalRef(env, st);
    const jlong when = frame >= 0 ? frame : now_ns();
    jlongArray time = (*env)->NewLongArray(env, 1);
    if (time == NULL) return NULL;
    (*env)->SetLongArrayRegion(env, time, 0, 1, &when);
    (*env)->SetObjectArrayElement(env, out, 6, time);
    (*env)->DeleteLocalRef(env, time);
    return out;
}

TRACKER_FN(void, nativeReset)(JNIEnv *env, jobject thiz, jlong h) {
    if (TRACKER(h) != NULL) TRACKER(h)->frames = 0;
}

TRACKER_FN(jstring, nativeDrain)(JNIEnv *env, jobject thiz, jlong h, jboolean hint) {
    tracker *t = TRACKER(h);
    char text[64];
    snprintf(text, sizeof(text), "frames=%ld hint=%d", t != NULL ? t->frames : 0L, hint ? 1 : 0);
    if (t != NULL) t->frames = 0;
    return (*env)->NewStringUTF(env, text);
}

TRACKER_FN(void, nativeRelease)(JNIEnv *env, jobject thiz, jlong h) { free(TRACKER(h)); }

/* ---- SolriBex: licence client stand-in; it always refuses ---- */

static volatile int licence_initialized;

/* The refused status, in the text LicenseStatus.parse reads. Never VALID. */
static jstring refused_status(JNIEnv *env) {
    return (*env)->NewStringUTF(env, licence_initialized
        ? "{\"code\":\"INVALID\",\"expiresAt\":0,\"features\":[],\"licenseId\":\"\","
          "\"revision\":0,\"reason\":\"license_refused\"}"
        : "{\"code\":\"INVALID\",\"expiresAt\":0,\"features\":[],\"licenseId\":\"\","
          "\"revision\":0,\"reason\":\"not_initialized\"}");
}

/* A plan with no url: nothing is fetched. */
static jstring empty_plan(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "{}");
}

/* The licence server's address, from the system property solribex.licenseServer; NULL if unset. */
static char *licence_server(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "solribex.licenseServer");
    jstring value = get != NULL && key != NULL
        ? (jstring)(*env)->CallStaticObjectMethod(env, system, get, key) : NULL;
    char *server = dup_string(env, value);
    if (value != NULL) (*env)->DeleteLocalRef(env, value);
    if (key != NULL) (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return server;
}

/*
 * A plan naming the licence server (format takes its address, then "true" or "false" for force);
 * an empty plan when no server is set. NULL when a Java exception is pending.
 */
static jstring server_plan(JNIEnv *env, const char *format, jboolean force) {
    char *server = licence_server(env);
    if (server == NULL) return (*env)->ExceptionCheck(env) ? NULL : empty_plan(env);
    size_t size = strlen(format) + strlen(server) + sizeof("false");
    char *text = malloc(size);
    jstring out = NULL;
    if (text != NULL) {
        snprintf(text, size, format, server, force ? "true" : "false");
        out = (*env)->NewStringUTF(env, text);
        free(text);
    }
    free(server);
    return out;
}

LICENCE_FN(jstring, nativeInit)(JNIEnv *env, jobject thiz, jobject context, jstring license) {
    licence_initialized = 1;
    return refused_status(env);
}

LICENCE_FN(jstring, nativeStatus)(JNIEnv *env, jobject thiz) { return refused_status(env); }

LICENCE_FN(jstring, nativeLicenseRequest)(JNIEnv *env, jobject thiz, jboolean force) {
    return server_plan(env, "{\"id\":\"license\",\"url\":\"%s/license?force=%s\"}", force);
}

/* Whatever the server answered, the status stays refused and nothing follows. */
LICENCE_FN(jstring, nativeLicenseResponse)(JNIEnv *env, jobject thiz, jstring id, jint http,
        jstring body) {
    return empty_plan(env);
}

LICENCE_FN(jstring, nativeLeaseRequest)(JNIEnv *env, jobject thiz, jboolean force) {
    return server_plan(env,
        "{\"url\":\"%s/lease\",\"body\":\"{\\\"force\\\":%s}\"}", force);
}

LICENCE_FN(jstring, nativeAcceptLease)(JNIEnv *env, jobject thiz, jstring token) {
    return refused_status(env); /* the lease changes nothing */
}

LICENCE_FN(void, nativeNetworkError)(JNIEnv *env, jobject thiz, jstring category) { }
