package com.huawei.hwddmp.deviceinfo;

/**
 * Stand-in for the vendor nearby SDK's result of a device verification: the node id of the
 * verified device.
 */
public class BasicInfo {
    private final String nodeId;

    public BasicInfo(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
