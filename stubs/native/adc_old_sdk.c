/*
 * Stand-in for libadc_old_sdk, the discovery of the older protocol behind
 * com.huawei.android.airsharing.discovery.OldADManager. The real client listens on the network
 * for servers of older versions and lists them as XML. Those servers run on other devices only
 * (nothing here starts one), so this client, between nativeClientStart and nativeClientStop,
 * lists no server and never calls its listener; before it starts, there is no list (null).
 */
#include <jni.h>

static volatile int g_started;

#define OLD_JNI(name) Java_com_huawei_android_airsharing_discovery_OldADManager_##name

JNIEXPORT jint JNICALL OLD_JNI(nativeClientStart)(JNIEnv *env, jclass cls, jstring hostIp, jobject listener)
{
    if (hostIp == NULL || listener == NULL) {
        return -1;
    }
    g_started = 1;
    return 0;
}

JNIEXPORT void JNICALL OLD_JNI(nativeClientStop)(JNIEnv *env, jclass cls)
{
    g_started = 0;
}

JNIEXPORT jstring JNICALL OLD_JNI(nativeGetServerList)(JNIEnv *env, jclass cls)
{
    return g_started ? (*env)->NewStringUTF(env, "<info><servernum>0</servernum><serverList></serverList></info>") : NULL;
}
