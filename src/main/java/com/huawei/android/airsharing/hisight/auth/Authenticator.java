/*
 * Declares peer authentication operations: authenticate with or without a PIN, feed received peer
 * data, query trusted or valid peers, and delete a peer's stored authentication info.
 */
package com.huawei.android.airsharing.hisight.auth;

import java.util.Optional;

public interface Authenticator {
    void authenticatePeer(int targetDeviceType, String peerDeviceId);

    void authenticateWithPin(int peerDeviceType, String peerDeviceId, String pinCode);

    Optional getTrustedPeers(int deviceType);

    boolean isPeerTrusted(int targetDeviceType, String peerDeviceId);

    boolean isPeerValid(String peerDeviceId);

    void processData(int deviceType, String peerDeviceId, byte[] data);

    void removeAuthInfo(int deviceType, String peerDeviceId);
}
