package com.huawei.airsharing.api;

/** A kit client's taker of remote-control data: the kit side of MessageListener. */
interface IRemoteCtrlEventProcessor {
    int process(int ctrlEventType, int ctrlEventData, in byte[] buffer);
}
