/*
 * Value key made of two ints; equals and hashCode depend only on the two ids, so equal pairs land
 * in the same hash bucket.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

/**
 * 由两个整数组成的键
 *
 */
final class PairKey {
    private int primary;
    private int secondary;

    PairKey(RemoteControlServer server, int primaryId, int secondaryId) {
        this.primary = primaryId;
        this.secondary = secondaryId;
    }

    @Override
    public final int hashCode() {
        // 527 is 17 * 31, so the hash is (primary + 527) * 31 + secondary; for example, (1, 2)
        // gives 528 * 31 + 2 = 16370.
        int result = primary + 527;
        return (result * 31 + secondary);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PairKey)) {
            return false;
        }
        PairKey other = (PairKey) obj;
        return other.primary == primary && other.secondary == secondary;
    }
}
