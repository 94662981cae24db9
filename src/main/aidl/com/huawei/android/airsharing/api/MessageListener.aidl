package com.huawei.android.airsharing.api;

/** Takes the remote-control data of the sink (type 2: an input command). */
interface MessageListener {
    int process(int type, int data, in byte[] buffer);
}
