/*
 * Stand-in for libdiscover_kernel_sdk, the LAN server discovery behind
 * com.huawei.android.airsharing.discovery.ADManager. The real library announces the registered
 * servers on the network and reports the servers it hears to the discovery listeners. This one
 * finds the servers registered on this machine, in this process: between nativeStart and
 * nativeStop, a listener (IDiscoveryListener) hears onServerUp for each server of its type that
 * is registered, or already was when the listener came, and onServerDown for each that is
 * unregistered. A server is reported as a new DiscServer at the loopback address with the port
 * it registered. Servers do not time out here.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_ENTRIES 32
#define LOCAL_IP "127.0.0.1"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_started;
static jobject g_servers[MAX_ENTRIES];   /* RegServer */
static jobject g_listeners[MAX_ENTRIES]; /* IDiscoveryListener */

static jstring string_field(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    return (jstring) (*env)->GetObjectField(env, obj, field);
}

static int same_type(JNIEnv *env, jobject regServer, jobject listener)
{
    jstring serverType = string_field(env, regServer, "mServerType");
    jmethodID getType = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "getServerType",
                                            "()Ljava/lang/String;");
    jstring listenerType = (jstring) (*env)->CallObjectMethod(env, listener, getType);
    if (serverType == NULL || (*env)->ExceptionCheck(env)) {
        return 0;
    }
    jmethodID equals = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "equals",
                                           "(Ljava/lang/Object;)Z");
    jboolean same = (*env)->CallBooleanMethod(env, serverType, equals, listenerType);
    return !(*env)->ExceptionCheck(env) && same;
}

/* A one-element DiscServer[] describing regServer. */
static jobjectArray disc_servers(JNIEnv *env, jobject regServer)
{
    jclass cls = (*env)->FindClass(env, "com/huawei/android/airsharing/discovery/DiscServer");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    jfieldID port = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, regServer), "mServerPort", "I");
    jobject server = (*env)->NewObject(env, cls, init, string_field(env, regServer, "mServerType"),
        string_field(env, regServer, "mServerName"), string_field(env, regServer, "mServerDesp"),
        (*env)->NewStringUTF(env, LOCAL_IP), (*env)->GetIntField(env, regServer, port));
    return (*env)->NewObjectArray(env, 1, cls, server);
}

/* Calls listener.method(DiscServer[]{regServer}). */
static void report(JNIEnv *env, jobject listener, const char *method, jobject regServer)
{
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), method,
                                        "([Lcom/huawei/android/airsharing/discovery/DiscServer;)V");
    (*env)->CallVoidMethod(env, listener, mid, disc_servers(env, regServer));
}

/* Copies the entries of a table into local references, so listeners are called without the lock. */
static int snapshot(JNIEnv *env, jobject *table, jobject *copy)
{
    int count = 0;
    for (int i = 0; i < MAX_ENTRIES; i++) {
        if (table[i] != NULL) {
            copy[count++] = (*env)->NewLocalRef(env, table[i]);
        }
    }
    return count;
}

/* Puts obj into the table (add) or takes it out; 0 on success. */
static int update(JNIEnv *env, jobject *table, jobject obj, int add)
{
    int ret = -1;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; ret != 0 && obj != NULL && g_started && i < MAX_ENTRIES; i++) {
        if (add && table[i] == NULL) {
            table[i] = (*env)->NewGlobalRef(env, obj);
            ret = 0;
        } else if (!add && table[i] != NULL && (*env)->IsSameObject(env, table[i], obj)) {
            (*env)->DeleteGlobalRef(env, table[i]);
            table[i] = NULL;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* Tells the listeners of regServer's type that it came up or went down. */
static void report_server(JNIEnv *env, jobject regServer, const char *method)
{
    jobject listeners[MAX_ENTRIES];
    pthread_mutex_lock(&g_lock);
    int count = snapshot(env, g_listeners, listeners);
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        if (same_type(env, regServer, listeners[i])) {
            report(env, listeners[i], method, regServer);
        }
    }
}

#define AD_JNI(name) Java_com_huawei_android_airsharing_discovery_ADManager_##name

JNIEXPORT jint JNICALL AD_JNI(nativeStart)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_started = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT void JNICALL AD_JNI(nativeStop)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_lock);
    g_started = 0;
    for (int i = 0; i < MAX_ENTRIES; i++) {
        if (g_servers[i] != NULL) {
            (*env)->DeleteGlobalRef(env, g_servers[i]);
            g_servers[i] = NULL;
        }
        if (g_listeners[i] != NULL) {
            (*env)->DeleteGlobalRef(env, g_listeners[i]);
            g_listeners[i] = NULL;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL AD_JNI(nativeRegisterServer)(JNIEnv *env, jclass cls, jobject regServer)
{
    int ret = update(env, g_servers, regServer, 1);
    if (ret == 0) {
        report_server(env, regServer, "onServerUp");
    }
    return ret;
}

JNIEXPORT jint JNICALL AD_JNI(nativeUnRegisterServer)(JNIEnv *env, jclass cls, jobject regServer)
{
    int ret = update(env, g_servers, regServer, 0);
    if (ret == 0) {
        report_server(env, regServer, "onServerDown");
    }
    return ret;
}

JNIEXPORT jint JNICALL AD_JNI(nativeRegisterDiscover)(JNIEnv *env, jclass cls, jobject listener)
{
    jobject servers[MAX_ENTRIES];
    int ret = update(env, g_listeners, listener, 1);
    if (ret == 0) {
        pthread_mutex_lock(&g_lock);
        int count = snapshot(env, g_servers, servers);
        pthread_mutex_unlock(&g_lock);
        for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
            if (same_type(env, servers[i], listener)) {
                report(env, listener, "onServerUp", servers[i]);
            }
        }
    }
    return ret;
}

JNIEXPORT jint JNICALL AD_JNI(nativeUnRegisterDiscover)(JNIEnv *env, jclass cls, jobject listener)
{
    return update(env, g_listeners, listener, 0);
}
