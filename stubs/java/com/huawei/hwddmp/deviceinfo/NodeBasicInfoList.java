package com.huawei.hwddmp.deviceinfo;

import java.util.List;

/**
 * Stand-in for the vendor nearby SDK's list of online nodes.
 */
public class NodeBasicInfoList {
    private final List<NodeBasicInfo> list;

    public NodeBasicInfoList(List<NodeBasicInfo> list) {
        this.list = list;
    }

    public List<NodeBasicInfo> getList() {
        return list;
    }
}
