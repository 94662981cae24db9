package com.huawei.hwddmp.discover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the vendor nearby SDK's record of a found device: id hash, published name, kind,
 * addresses and the custom data published per capability (the capability list is not kept).
 * Records are equal when all of these are.
 */
public class DeviceInfo {
    private String devIdHash;

    private String publishName;

    private DeviceType deviceType;

    private List<ConnectAddr> connectAddrs = new ArrayList<>();

    private Map<Capability, byte[]> custDataMap = new HashMap<>();

    public String getDevIdHash() {
        return devIdHash;
    }

    public String getPublishName() {
        return publishName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public List<ConnectAddr> getConnectAddrs() {
        return connectAddrs;
    }

    public Map<Capability, byte[]> getCustDataMap() {
        return custDataMap;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) obj;
        if (!Objects.equals(devIdHash, other.devIdHash) || !Objects.equals(publishName, other.publishName)
                || deviceType != other.deviceType || !connectAddrs.equals(other.connectAddrs)
                || !custDataMap.keySet().equals(other.custDataMap.keySet())) {
            return false;
        }
        for (Map.Entry<Capability, byte[]> entry : custDataMap.entrySet()) {
            if (!Arrays.equals(entry.getValue(), other.custDataMap.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(devIdHash, publishName, deviceType, connectAddrs);
    }

    /**
     * Builds a record; the address list stays mutable.
     */
    public static class Builder {
        private final DeviceInfo info = new DeviceInfo();

        public Builder setDeviceIdHash(String devIdHash) {
            info.devIdHash = devIdHash;
            return this;
        }

        public Builder setDeviceName(String name) {
            info.publishName = name;
            return this;
        }

        public Builder setDeviceType(DeviceType deviceType) {
            info.deviceType = deviceType;
            return this;
        }

        public Builder setConnectAddrs(List<ConnectAddr> addrs) {
            info.connectAddrs = new ArrayList<>(addrs);
            return this;
        }

        public Builder setCapabilityList(List<Capability> capabilities) {
            return this;
        }

        public Builder setCustDataMap(Map<Capability, byte[]> custData) {
            info.custDataMap = new HashMap<>(custData);
            return this;
        }

        public DeviceInfo build() {
            return info;
        }
    }
}
