/*
 * Stand-in for libhmp_client_sdk, the sink side of the screen-sharing engine that
 * com.huawei.android.airsharing.screen.ScreenEngineClientJni binds. The real engine plays the
 * server's RTSP stream on a surface and hands frames to the preview callback. This one receives
 * no video, so it renders nothing and calls no frame callback: between startHmpc and stopHmpc,
 * sendMessage type 1 opens a message connection to a server's ip:port and sends the join request,
 * each message the server sends back is passed to the Java side as an event of its type (11 is
 * the server's answer), connectServer asks that server to count this client as connected and
 * returns 0 when it does, and disconnectServer ends the connection once the server has let go.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <time.h>

#include "hmp_common.h"

#define JOIN_MESSAGE 1
#define ANSWER_TIMEOUT_SECONDS 2

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_answered = PTHREAD_COND_INITIALIZER;
static struct hmp_callback g_cb;
static int g_started;
static int g_fd = -1;
static pthread_t g_reader;
static JNIEnv *g_reader_env;
/* 0 while a CONNECT waits, 1 when the server counted this client, -1 when it refused. */
static int g_answer;

static void on_server_line(void *arg, char *line)
{
    int type;
    int offset = 0;
    if (sscanf(line, "MSG %d %n", &type, &offset) == 1 && offset > 0) {
        hmp_event(g_reader_env, &g_cb, type, line + offset);
    } else if (strcmp(line, "CONNECTED") == 0 || strcmp(line, "REFUSED") == 0) {
        pthread_mutex_lock(&g_lock);
        g_answer = (line[0] == 'C') ? 1 : -1;
        pthread_cond_broadcast(&g_answered);
        pthread_mutex_unlock(&g_lock);
    }
}

/* The reader thread: passes the server's lines on until the server closes the connection. */
static void *read_server(void *arg)
{
    char buf[HMP_LINE_MAX];
    size_t len = 0;
    int fd = (int) (long) arg;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &g_reader_env, NULL);
    while (hmp_read_lines(fd, buf, &len, on_server_line, NULL) == 0) {
    }
    pthread_mutex_lock(&g_lock);
    g_answer = (g_answer == 0) ? -1 : g_answer;
    pthread_cond_broadcast(&g_answered);
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int disconnect_server(void)
{
    struct timespec deadline;
    if (g_fd < 0) {
        return -1;
    }
    /* the server sees the end, reports the client gone and closes; the reader then ends */
    shutdown(g_fd, SHUT_WR);
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += ANSWER_TIMEOUT_SECONDS;
    if (pthread_timedjoin_np(g_reader, NULL, &deadline) != 0) {
        shutdown(g_fd, SHUT_RDWR);
        pthread_join(g_reader, NULL);
    }
    close(g_fd);
    g_fd = -1;
    return 0;
}

static int connect_to(JNIEnv *env, jstring ip, jint port)
{
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    const char *chars = (*env)->GetStringUTFChars(env, ip, NULL);
    int valid = inet_pton(AF_INET, chars, &addr.sin_addr);
    (*env)->ReleaseStringUTFChars(env, ip, chars);
    int fd = (valid == 1) ? socket(AF_INET, SOCK_STREAM, 0) : -1;
    if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        close(fd);
        fd = -1;
    }
    return fd;
}

#define CLIENT_JNI(name) Java_com_huawei_android_airsharing_screen_ScreenEngineClientJni_##name

/* rtspUrl carries the host IP; the client needs no address of its own. */
JNIEXPORT jint JNICALL CLIENT_JNI(startHmpc)(JNIEnv *env, jobject thiz, jstring rtspUrl)
{
    g_started = 1;
    return 0;
}

JNIEXPORT jint JNICALL CLIENT_JNI(stopHmpc)(JNIEnv *env, jobject thiz)
{
    disconnect_server();
    g_started = 0;
    return 0;
}

JNIEXPORT jint JNICALL CLIENT_JNI(regEventCB)(JNIEnv *env, jobject thiz, jstring cbName)
{
    return hmp_register_callback(env, &g_cb, thiz, cbName);
}

/* No frames ever come, so the callback is only looked up. */
JNIEXPORT jint JNICALL CLIENT_JNI(regPreviewFrameCB)(JNIEnv *env, jobject thiz, jstring cbName)
{
    if (cbName == NULL) {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, cbName, NULL);
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name,
                                        "(Ljava/lang/Object;IIIIII)V");
    (*env)->ReleaseStringUTFChars(env, cbName, name);
    (*env)->ExceptionClear(env);
    return (mid != NULL) ? 0 : -1;
}

/* Nothing is rendered, so any surface, null included, is taken. */
JNIEXPORT jint JNICALL CLIENT_JNI(setSurface)(JNIEnv *env, jobject thiz, jobject surface)
{
    return 0;
}

/* Type 1 joins the server at serverIp:serverPort with the device type devType and the text. */
JNIEXPORT jint JNICALL CLIENT_JNI(sendMessage)(JNIEnv *env, jobject thiz, jint msgType, jstring serverIp,
                                               jint serverPort, jint devType, jstring text, jobject data)
{
    char line[HMP_LINE_MAX];
    if (!g_started || msgType != JOIN_MESSAGE || serverIp == NULL || text == NULL) {
        return -1;
    }
    disconnect_server();
    g_fd = connect_to(env, serverIp, serverPort);
    if (g_fd < 0) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line, sizeof(line), "JOIN %d %s\n", devType, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (pthread_create(&g_reader, NULL, read_server, (void *) (long) g_fd) != 0) {
        close(g_fd);
        g_fd = -1;
        return -1;
    }
    return hmp_send_line(g_fd, line);
}

/* Connects to the server joined through sendMessage; 0 once the server counts this client. */
JNIEXPORT jint JNICALL CLIENT_JNI(connectServer)(JNIEnv *env, jobject thiz, jint serverType, jstring serverIp,
                                                 jint serverPort, jstring serverPwd)
{
    struct timespec deadline;
    if (g_fd < 0) {
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    g_answer = 0;
    pthread_mutex_unlock(&g_lock);
    if (hmp_send_line(g_fd, "CONNECT\n") != 0) {
        return -1;
    }
    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += ANSWER_TIMEOUT_SECONDS;
    pthread_mutex_lock(&g_lock);
    while (g_answer == 0 && pthread_cond_timedwait(&g_answered, &g_lock, &deadline) == 0) {
    }
    int ret = (g_answer == 1) ? 0 : -1;
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL CLIENT_JNI(disconnectServer)(JNIEnv *env, jobject thiz, jint type)
{
    return disconnect_server();
}
