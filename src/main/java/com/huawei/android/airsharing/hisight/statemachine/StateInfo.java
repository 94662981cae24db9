/*
 * Tree node that StateMachine keeps for each added State. It records the parent node (null for a
 * root) and whether the state is currently on the active stack.
 */
package com.huawei.android.airsharing.hisight.statemachine;

/**
 * 节点信息
 *
 */
final class StateInfo {
    State state;

    StateInfo parentInfo;

    boolean isActive;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("state=").append(state.toString()).append(",isActive=").append(isActive).append(",parent=")
                .append(parentInfo == null ? "null" : parentInfo.state.toString());
        return builder.toString();
    }
}
