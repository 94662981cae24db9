/*
 * Stand-in for libhi_tv_jni, the TV middleware that com.selnelor.android.tvapi.HitvManager binds;
 * its cast commands (CastImpl) drive the TV's hardware screen encoder. That encoder is a device:
 * this one keeps the state the commands set and answers them through native_invoke as CastImpl
 * reads the reply: init (49153) and set attributes (49157) take a channel of positive size, get
 * stream (49154), close (49155), request IDR (49156), pause (49158) and resume (49159) need an
 * initialised channel, and each reply starts with the status (0, or -1). With no screen to
 * capture, get stream never has a frame: it answers "buffer empty" (-2145583091), on which
 * StreamPollTask polls again. No events are posted.
 */
#include <jni.h>
#include <pthread.h>

#define CMD_INIT 49153
#define CMD_GET_STREAM 49154
#define CMD_CLOSE 49155
#define CMD_REQUEST_IDR 49156
#define CMD_SET_ATTR 49157
#define CMD_PAUSE 49158
#define CMD_RESUME 49159
#define ERR_BUFFER_EMPTY (-2145583091)

static struct {
    pthread_mutex_t lock;
    int initialised;
} g_encoder = { PTHREAD_MUTEX_INITIALIZER, 0 };

static jint read_int(JNIEnv *env, jobject parcel)
{
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, parcel), "readInt", "()I");
    return (*env)->CallIntMethod(env, parcel, mid);
}

static void rewind_parcel(JNIEnv *env, jobject parcel)
{
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, parcel), "setDataPosition", "(I)V");
    (*env)->CallVoidMethod(env, parcel, mid, 0);
}

/* Reads a width and a height; 0 when both are positive. */
static int read_size(JNIEnv *env, jobject request)
{
    int width = read_int(env, request);
    int height = read_int(env, request);
    return (width > 0 && height > 0) ? 0 : -1;
}

static int run(JNIEnv *env, int cmd, jobject request)
{
    if (cmd == CMD_INIT) {
        /* the display's size comes first, then the channel's type, level and profile, then its size */
        int ret = read_size(env, request);
        for (int i = 0; i < 3; i++) {
            read_int(env, request);
        }
        ret |= read_size(env, request);
        g_encoder.initialised = (ret == 0);
        return g_encoder.initialised ? 0 : -1;
    }
    if (!g_encoder.initialised) {
        return -1;
    }
    switch (cmd) {
        case CMD_GET_STREAM:
            return ERR_BUFFER_EMPTY;
        case CMD_CLOSE:
            g_encoder.initialised = 0;
            return 0;
        case CMD_SET_ATTR:
            return read_size(env, request);
        case CMD_REQUEST_IDR:
        case CMD_PAUSE:
        case CMD_RESUME:
            return 0;
        default:
            return -1;
    }
}

#define TV_JNI(name) Java_com_selnelor_android_tvapi_HitvManager_##name

JNIEXPORT void JNICALL TV_JNI(native_1init)(JNIEnv *env, jclass cls)
{
}

/* The native context that the impl classes read is the encoder's state. */
JNIEXPORT void JNICALL TV_JNI(native_1setup)(JNIEnv *env, jobject thiz, jobject weakThis)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
    (*env)->SetLongField(env, thiz, field, (jlong) (long) &g_encoder);
}

JNIEXPORT jint JNICALL TV_JNI(native_1invoke)(JNIEnv *env, jobject thiz, jobject request, jobject reply)
{
    if (request == NULL || reply == NULL) {
        return -1;
    }
    /* both parcels are read and written from their start, as the middleware does */
    rewind_parcel(env, request);
    pthread_mutex_lock(&g_encoder.lock);
    int status = run(env, read_int(env, request), request);
    pthread_mutex_unlock(&g_encoder.lock);
    jmethodID writeInt = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, reply), "writeInt", "(I)V");
    (*env)->CallVoidMethod(env, reply, writeInt, status);
    rewind_parcel(env, reply);
    return status;
}
