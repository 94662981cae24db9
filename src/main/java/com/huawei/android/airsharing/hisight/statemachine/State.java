/*
 * Base state for StateMachine. enter and exit only log under the given tag, and processMessage
 * returns false, so a state that does not override it passes every message to its parent. toString
 * gives the state name used in the machine's logs.
 */
package com.huawei.android.airsharing.hisight.statemachine;

import android.os.Message;

import com.huawei.android.airsharing.looper.Logger;

/**
 * 状态机的状态类
 *
 */
public class State {
    /**
     * 日志
     */
    private static Logger sLog = Logger.getInstance();

    private String stateName;

    private String tag;

    public State(String tag, String stateName) {
        this.tag = tag;
        this.stateName = stateName;
    }

    /**
     * 状态机进入某个状态时回调
     */
    public void enter() {
        sLog.debug(this.tag, this.stateName + " enter.");
    }

    /**
     * 状态机退出某个状态时回调
     */
    public void exit() {
        sLog.debug(this.tag, this.stateName + " exit.");
    }

    /**
     * 处理当前状态消息，返回true则消息被处理，不再继续分发
     *
     * @param msg 消息
     * @return true or false
     */
    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String toString() {
        return this.stateName;
    }
}
