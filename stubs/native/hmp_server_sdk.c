/*
 * Stand-in for libhmp_server_sdk, the source side of the screen-sharing engine that
 * com.huawei.android.airsharing.screen.ScreenEngineServerJni binds. The real engine streams the
 * screen to the clients it admits and serves a web share. This one carries no video: startHmps
 * opens a message port and a web port on this machine, the web port answers a plain HTTP GET with
 * the file below the root virtual path that setRootVirtualPath set ("/" is index.html), a client's join
 * request is passed to the Java side as event 10 ("deviceType:<n>;clientId:<n>"), the Java side's
 * answer goes back to that client through sendMessage, and a client that then connects is counted
 * and reported as event 100 (MSG_TYPE_NOTIFY_DEVICE_UP), its leaving as event 101.
 * getAllDeviceCount counts the clients holding a message connection, getDeviceCount the connected
 * ones. setSystemProperty switches a device daemon that does not exist here; it only checks its
 * arguments.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <sys/stat.h>

#include "hmp_common.h"

#define MAX_CLIENTS 16

struct server;

struct client {
    struct server *srv;
    int fd;
    int id;
    int joined;
    int connected;
    size_t len;
    char buf[HMP_LINE_MAX];
};

struct server {
    int msg_fd;
    int web_fd;
    int wake[2];
    int msg_port;
    int web_port;
    int count;
    JNIEnv *env;
    struct client clients[MAX_CLIENTS];
};

/* Guards g_server, g_cb, g_root and the client table against the Java side's calls. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct server *g_server;
static char g_root[PATH_MAX];
static struct hmp_callback g_cb;
static int g_next_id = 1;

static int listen_any(int *port)
{
    struct sockaddr_in addr;
    socklen_t size = sizeof(addr);
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(fd, MAX_CLIENTS) != 0
                    || getsockname(fd, (struct sockaddr *) &addr, &size) != 0)) {
        close(fd);
        fd = -1;
    }
    *port = ntohs(addr.sin_port);
    return fd;
}

static void free_server(struct server *srv)
{
    int fds[] = { srv->msg_fd, srv->web_fd, srv->wake[0], srv->wake[1] };
    for (int i = 0; i < 4; i++) {
        if (fds[i] >= 0) {
            close(fds[i]);
        }
    }
    for (int i = 0; i < MAX_CLIENTS; i++) {
        if (srv->clients[i].fd >= 0) {
            close(srv->clients[i].fd);
        }
    }
    free(srv);
}

static void on_client_line(void *arg, char *line)
{
    struct client *c = arg;
    char text[64];
    int devType;
    int offset = 0;
    if (sscanf(line, "JOIN %d %n", &devType, &offset) == 1 && offset > 0) {
        c->joined = 1;
        snprintf(text, sizeof(text), "deviceType:%d;clientId:%d", devType, c->id);
        hmp_event(c->srv->env, &g_cb, 10, text);
    } else if (strncmp(line, "CONNECT", 7) == 0) {
        pthread_mutex_lock(&g_lock);
        int accept = c->joined && !c->connected;
        c->connected = c->connected || accept;
        pthread_mutex_unlock(&g_lock);
        hmp_send_line(c->fd, accept ? "CONNECTED\n" : "REFUSED\n");
        if (accept) {
            snprintf(text, sizeof(text), "clientId:%d", c->id);
            hmp_event(c->srv->env, &g_cb, 100, text);
        }
    }
}

static void drop_client(struct client *c)
{
    char text[32];
    int fd = c->fd;
    snprintf(text, sizeof(text), "clientId:%d", c->id);
    pthread_mutex_lock(&g_lock);
    int wasConnected = c->connected;
    c->fd = -1;
    c->joined = 0;
    c->connected = 0;
    c->len = 0;
    c->srv->count--;
    pthread_mutex_unlock(&g_lock);
    if (wasConnected) {
        hmp_event(c->srv->env, &g_cb, 101, text);
    }
    /* closed after the event, so a client that waits for the close sees the counts updated */
    close(fd);
}

static void accept_client(struct server *srv)
{
    int fd = accept(srv->msg_fd, NULL, NULL);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; fd >= 0 && i < MAX_CLIENTS; i++) {
        if (srv->clients[i].fd < 0) {
            srv->clients[i].fd = fd;
            srv->clients[i].id = g_next_id++;
            srv->count++;
            fd = -1;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (fd >= 0) {
        close(fd);
    }
}

/* Answers one web request on fd: the file below the root virtual path that a GET names, or 404. */
static void *serve_web(void *arg)
{
    int fd = (int) (intptr_t) arg;
    char line[HMP_LINE_MAX];
    char name[HMP_LINE_MAX] = "index.html";
    char path[PATH_MAX];
    struct stat st;
    int file = -1;
    ssize_t n = read(fd, line, sizeof(line) - 1);
    line[(n > 0) ? n : 0] = '\0';
    if (sscanf(line, "GET /%511[^ ?\r\n]", name) == 1 || strncmp(line, "GET / ", 6) == 0) {
        pthread_mutex_lock(&g_lock);
        snprintf(path, sizeof(path), "%s%s", g_root, name);
        pthread_mutex_unlock(&g_lock);
        if (strstr(name, "..") == NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode)) {
            file = open(path, O_RDONLY);
        }
    }
    if (file < 0) {
        hmp_send_line(fd, "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
    } else {
        snprintf(line, sizeof(line), "HTTP/1.0 200 OK\r\nContent-Length: %lld\r\n\r\n", (long long) st.st_size);
        hmp_send_line(fd, line);
        while ((n = read(file, line, sizeof(line))) > 0 && write(fd, line, (size_t) n) == n) {
        }
        close(file);
    }
    close(fd);
    return NULL;
}

/* The server thread: accepts clients and web requests and reads the clients' lines until stopHmps wakes it. */
static void *serve(void *arg)
{
    struct server *srv = arg;
    struct pollfd fds[MAX_CLIENTS + 3];
    pthread_t thread;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &srv->env, NULL);
    for (;;) {
        fds[0].fd = srv->wake[0];
        fds[1].fd = srv->msg_fd;
        for (int i = 0; i < MAX_CLIENTS; i++) {
            fds[i + 2].fd = srv->clients[i].fd;
        }
        fds[MAX_CLIENTS + 2].fd = srv->web_fd;
        for (int i = 0; i < MAX_CLIENTS + 3; i++) {
            fds[i].events = POLLIN;
            fds[i].revents = 0;
        }
        if (poll(fds, MAX_CLIENTS + 3, -1) < 0) {
            continue;
        }
        if (fds[0].revents != 0) {
            break;
        }
        if (fds[1].revents & POLLIN) {
            accept_client(srv);
        }
        if (fds[MAX_CLIENTS + 2].revents & POLLIN) {
            /* each request on a thread of its own, so that a browser's idle connection holds up nothing */
            int fd = accept(srv->web_fd, NULL, NULL);
            if (fd >= 0 && pthread_create(&thread, NULL, serve_web, (void *) (intptr_t) fd) == 0) {
                pthread_detach(thread);
            } else if (fd >= 0) {
                close(fd);
            }
        }
        for (int i = 0; i < MAX_CLIENTS; i++) {
            struct client *c = &srv->clients[i];
            if (c->fd >= 0 && fds[i + 2].fd == c->fd && fds[i + 2].revents != 0
                && hmp_read_lines(c->fd, c->buf, &c->len, on_client_line, c) != 0) {
                drop_client(c);
            }
        }
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    pthread_mutex_lock(&g_lock);
    free_server(srv);
    pthread_mutex_unlock(&g_lock);
    return NULL;
}

#define SERVER_JNI(name) Java_com_huawei_android_airsharing_screen_ScreenEngineServerJni_##name

/* cfgPath, rootPath and keylen carry the host IP, the SSID and the net mode; the ports are on every address. */
JNIEXPORT jint JNICALL SERVER_JNI(startHmps)(JNIEnv *env, jobject thiz, jstring cfgPath, jstring rootPath, jint keylen)
{
    pthread_t thread;
    struct server *srv = calloc(1, sizeof(*srv));
    if (srv == NULL) {
        return -1;
    }
    srv->wake[0] = srv->wake[1] = -1;
    for (int i = 0; i < MAX_CLIENTS; i++) {
        srv->clients[i].srv = srv;
        srv->clients[i].fd = -1;
    }
    srv->msg_fd = listen_any(&srv->msg_port);
    srv->web_fd = listen_any(&srv->web_port);
    pthread_mutex_lock(&g_lock);
    if (g_server == NULL && srv->msg_fd >= 0 && srv->web_fd >= 0 && pipe(srv->wake) == 0
        && pthread_create(&thread, NULL, serve, srv) == 0) {
        pthread_detach(thread);
        g_server = srv;
    }
    pthread_mutex_unlock(&g_lock);
    if (g_server != srv) {
        free_server(srv);
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL SERVER_JNI(stopHmps)(JNIEnv *env, jobject thiz)
{
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (g_server != NULL) {
        /* the server thread closes everything and frees the server once it wakes */
        ret = (write(g_server->wake[1], "x", 1) == 1) ? 0 : -1;
        g_server = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* A value of the running server, -1 when none runs. */
static jint server_value(size_t offset)
{
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    if (g_server != NULL) {
        ret = *(int *) ((char *) g_server + offset);
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* With no video there is nothing to hold back: pause and resume only need a running server. */
JNIEXPORT jint JNICALL SERVER_JNI(pauseHmps)(JNIEnv *env, jobject thiz)
{
    return (server_value(offsetof(struct server, msg_port)) < 0) ? -1 : 0;
}

JNIEXPORT jint JNICALL SERVER_JNI(resumeHmps)(JNIEnv *env, jobject thiz)
{
    return (server_value(offsetof(struct server, msg_port)) < 0) ? -1 : 0;
}

/* The folder that the web port serves; the app gives it with a trailing '/'. */
JNIEXPORT jint JNICALL SERVER_JNI(setRootVirtualPath)(JNIEnv *env, jobject thiz, jstring path)
{
    if (path == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&g_lock);
    snprintf(g_root, sizeof(g_root), "%s", chars);
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return 0;
}

JNIEXPORT jint JNICALL SERVER_JNI(regEventCB)(JNIEnv *env, jobject thiz, jstring cbName)
{
    pthread_mutex_lock(&g_lock);
    int ret = hmp_register_callback(env, &g_cb, thiz, cbName);
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT jint JNICALL SERVER_JNI(getServerPort)(JNIEnv *env, jobject thiz)
{
    return server_value(offsetof(struct server, msg_port));
}

JNIEXPORT jint JNICALL SERVER_JNI(getServerWebPort)(JNIEnv *env, jobject thiz)
{
    return server_value(offsetof(struct server, web_port));
}

JNIEXPORT jint JNICALL SERVER_JNI(getAllDeviceCount)(JNIEnv *env, jobject thiz)
{
    int count = server_value(offsetof(struct server, count));
    return (count < 0) ? 0 : count;
}

JNIEXPORT jint JNICALL SERVER_JNI(getDeviceCount)(JNIEnv *env, jobject thiz)
{
    int count = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; g_server != NULL && i < MAX_CLIENTS; i++) {
        count += g_server->clients[i].connected;
    }
    pthread_mutex_unlock(&g_lock);
    return count;
}

JNIEXPORT jint JNICALL SERVER_JNI(setSystemProperty)(JNIEnv *env, jobject thiz, jstring name, jstring value)
{
    return (name != NULL && value != NULL) ? 0 : -1;
}

/* Sends "MSG <msgType> <text>" to the client with the given id. */
JNIEXPORT jint JNICALL SERVER_JNI(sendMessage)(JNIEnv *env, jobject thiz, jint devType, jint clientId,
                                               jint msgType, jstring text, jobject data)
{
    char line[HMP_LINE_MAX];
    int ret = -1;
    if (text == NULL) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line, sizeof(line), "MSG %d %s\n", msgType, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; g_server != NULL && i < MAX_CLIENTS; i++) {
        if (g_server->clients[i].fd >= 0 && g_server->clients[i].id == clientId) {
            ret = hmp_send_line(g_server->clients[i].fd, line);
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}
