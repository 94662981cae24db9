package com.huawei.android.airsharing.util;

/**
 * A running command that its holder can stop. The heartbeat agent (dns.AgentAngine) keeps a field
 * of this type but starts no command, so there is never a process to end.
 */
public class ExcuteCommand {
    public void stopCommand() {
    }
}
