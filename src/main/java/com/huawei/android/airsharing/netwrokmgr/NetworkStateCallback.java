package com.huawei.android.airsharing.netwrokmgr;

/**
 * The callback form that the player extends; NetworkMgr takes it as a NetworkStateListener.
 */
public abstract class NetworkStateCallback extends NetworkStateListener {
}
