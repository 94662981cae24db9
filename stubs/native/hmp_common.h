/*
 * Shared part of the stand-ins for the screen-sharing engine (libhmp_server_sdk and
 * libhmp_client_sdk, see hmp_server_sdk.c and hmp_client_sdk.c): the event callback that the Java
 * side registers by name, called from the engine's own threads, and the text lines that server
 * and client exchange over TCP on this machine.
 *
 * Lines: client to server "JOIN <devType> <text>" (join request) and "CONNECT <password>";
 * server to client "MSG <type> <text>" (a message of the server's Java side), "CONNECTED" and
 * "REFUSED" (the answer to CONNECT).
 */
#ifndef HMP_COMMON_H
#define HMP_COMMON_H

#include <jni.h>
#include <string.h>
#include <unistd.h>

#define HMP_LINE_MAX 512

static JavaVM *g_vm;

/* The Java object and its method "cbName(int, String, int)" that engine events go to. */
struct hmp_callback {
    jobject obj;
    jmethodID mid;
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Binds the callback to thiz.cbName(int, String, int); -1 if no such method. */
static int hmp_register_callback(JNIEnv *env, struct hmp_callback *cb, jobject thiz, jstring cbName)
{
    if (cbName == NULL) {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, cbName, NULL);
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name,
                                        "(ILjava/lang/String;I)V");
    (*env)->ReleaseStringUTFChars(env, cbName, name);
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (cb->obj != NULL) {
        (*env)->DeleteGlobalRef(env, cb->obj);
    }
    cb->obj = (*env)->NewGlobalRef(env, thiz);
    cb->mid = mid;
    return 0;
}

/* Calls the registered callback from an engine thread (attached to the VM). */
static void hmp_event(JNIEnv *env, const struct hmp_callback *cb, int type, const char *msg)
{
    if (cb->obj == NULL) {
        return;
    }
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallVoidMethod(env, cb->obj, cb->mid, type, text, (jint) strlen(msg));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, text);
}

/* Writes a whole line; 0 on success. */
static int hmp_send_line(int fd, const char *line)
{
    size_t len = strlen(line);
    while (len > 0) {
        ssize_t n = write(fd, line, len);
        if (n <= 0) {
            return -1;
        }
        line += n;
        len -= (size_t) n;
    }
    return 0;
}

/*
 * Reads what is available on fd into buf (holding *len bytes) and hands each complete line to
 * on_line. Returns -1 when the peer has closed the connection or a line is too long.
 */
static int hmp_read_lines(int fd, char *buf, size_t *len, void (*on_line)(void *, char *), void *arg)
{
    ssize_t n = read(fd, buf + *len, HMP_LINE_MAX - 1 - *len);
    if (n <= 0) {
        return -1;
    }
    *len += (size_t) n;
    buf[*len] = '\0';
    char *start = buf;
    char *end;
    while ((end = strchr(start, '\n')) != NULL) {
        *end = '\0';
        on_line(arg, start);
        start = end + 1;
    }
    *len -= (size_t) (start - buf);
    memmove(buf, start, *len);
    return (*len >= HMP_LINE_MAX - 1) ? -1 : 0;
}

#endif
