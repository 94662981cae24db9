/*
 * Holds start and end timestamps for the stages of one connection, which other code fills in. show
 * logs each stage's length as the difference between its end and start, divided by 1000.0. The
 * record does no timing itself and logs through its owner's logger.
 */
package com.huawei.android.airsharing.hisight.auth;

final class ConnectionTimeRecord {
    long addMemberEnd;
    long addMemberStart;
    long authChannelEnd;
    long authChannelStart;
    long createGroupEnd;
    long createGroupStart;
    long handshakeEnd;
    long handshakeStart;
    long networkingEnd;
    long networkingStart;
    long openSessionEnd;
    long openSessionStart;
    private VerifyManager owner;
    long p2pEnd;
    long startTime;
    long verifyEnd;
    long verifyStart;

    ConnectionTimeRecord(VerifyManager verifyManager) {
        owner = verifyManager;
    }

    public final void show() {
        // Each duration is end minus start scaled by 1000.0; a stage whose fields were never set
        // shows 0.0.
        double createGroupTime = (createGroupEnd - createGroupStart) / 1000.0d;
        double addTime = (addMemberEnd - addMemberStart) / 1000.0d;
        double authChannelTime = (authChannelEnd - authChannelStart) / 1000.0d;
        double handshakeTime = (handshakeEnd - handshakeStart) / 1000.0d;
        double verifyTime = (verifyEnd - verifyStart) / 1000.0d;
        double networkingTime = (networkingEnd - networkingStart) / 1000.0d;
        // The p2p figure is measured from networkingStart to p2pEnd, so it is the first part of
        // the networking span rather than a separate stage.
        double p2pTime = (p2pEnd - networkingStart) / 1000.0d;
        double openSessionTime = (openSessionEnd - openSessionStart) / 1000.0d;
        owner.sLog.i("Hisight-VerifyManager",
                "create group time:" + createGroupTime + ",add member " + addTime);
        owner.sLog.i("Hisight-VerifyManager",
                "connection time record," + "auth channel:" + authChannelTime + ",handshake:" + handshakeTime +
                        ",verify:" + verifyTime + ",networking:" + networkingTime + "(p2p:" + p2pTime +
                        ",openSession:" + openSessionTime + ")");
    }
}
