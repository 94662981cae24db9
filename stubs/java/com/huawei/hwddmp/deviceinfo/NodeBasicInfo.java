package com.huawei.hwddmp.deviceinfo;

/**
 * Stand-in for the vendor nearby SDK's record of an online node.
 */
public class NodeBasicInfo {
    private final String nodeId;

    public NodeBasicInfo(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
