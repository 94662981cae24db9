package com.huawei.hwddmp.sessionservice;

/**
 * Stand-in for the vendor soft bus SDK's received stream packet.
 */
public class IStream {
    public byte[] streamData;
}
