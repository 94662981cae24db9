/*
 * Carries one network change to listeners: the address before and after the change and the network
 * type, filled in by NetworkStateReceiver before each notifyNetStateChange call.
 */
package com.huawei.android.airsharing.netwrokmgr;

/**
 * Network state information defination, including event type and message.
 *
 */
public final class NetworkStateInfo {
    private String prevInfo = "";

    private String curInfo = "";

    /**
     * Defaults to 0, but every state object the receiver builds sets it before notifying.
     */
    private int netType = 0;

    public String getPrevInfo() {
        return prevInfo;
    }

    public void setPrevInfo(String prevInfo) {
        this.prevInfo = prevInfo;
    }

    public String getCurInfo() {
        return curInfo;
    }

    public void setCurInfo(String curInfo) {
        this.curInfo = curInfo;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }
}
