/*
 * Hierarchical state machine run on a Handler's looper. States are registered into a parent tree
 * with addState, and start pushes the initial state and its ancestors onto stateStack and enters
 * them root first. Each message goes to the top state, then up through its parents until one
 * returns true. A transitionTo made while handling is applied afterwards: states above the deepest
 * shared active ancestor exit, the new branch enters root first, and deferred messages go back to
 * the front of the queue. Message what -1 terminates the machine.
 */
package com.huawei.android.airsharing.hisight.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.android.airsharing.looper.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 状态机类
 *
 */
public class StateMachine extends Handler {
    /**
     * Active nodes, with the root at index 0 and the current state at the end; its own lock guards
     * each access, including getCurrentState.
     */
    private final ArrayList stateStack = new ArrayList(1);
    /**
     * Scratch list filled leaf first by start and collectTempStack, then drained in reverse by
     * moveTempStackToStateStack.
     */
    private ArrayList tempStack = new ArrayList(1);
    /**
     * Keyed by the State object itself; State does not override equals or hashCode, so lookups are
     * by identity.
     */
    private HashMap stateInfoMap = new HashMap(1);
    /**
     * Copies waiting for the next transition; they are resent and cleared then, and dropped on
     * termination.
     */
    private final ArrayList deferredMessages = new ArrayList(1);
    private String mName;
    /**
     * 日志
     */
    private static Logger sLog = Logger.getInstance();
    /**
     * Only recorded by transitionTo; handleMessage applies it after dispatch and then resets it to
     * null.
     */
    private State transitionTarget;

    public StateMachine(Looper looper, String name) {
        super(looper);
        mName = name;
    }

    /**
     * 添加状态
     *
     * @param state 状态
     * @param parent 父状态
     */
    public final void addState(State state, State parent) {
        // A state can be added only once, and its parent must already be added, so the tree has to
        // be built root first.
        StateInfo stateInfo = (StateInfo) stateInfoMap.get(state);
        if (stateInfo != null) {
            loge("the state already exists.");
            return;
        }

        StateInfo parentStateInfo = null;
        if (parent != null) {
            parentStateInfo = (StateInfo) stateInfoMap.get(parent);
            if (parentStateInfo == null) {
                loge("parent not exist.");
                return;
            }
        }

        stateInfo = new StateInfo();
        stateInfo.state = state;
        stateInfo.parentInfo = parentStateInfo;
        stateInfo.isActive = false;

        stateInfoMap.put(state, stateInfo);
    }

    /**
     * 状态机启动
     *
     * @param initialState 初始状态
     */
    public final void start(State initialState) {
        StateInfo newStateInfo = (StateInfo) stateInfoMap.get(initialState);
        if (newStateInfo == null) {
            loge("state not found " + initialState);
            return;
        }

        // Example: initial state C under B under root A fills tempStack as [C, B, A].
        while (newStateInfo != null) {
            tempStack.add(newStateInfo);
            newStateInfo = newStateInfo.parentInfo;
        }

        // Returns the stack size before the push, which is 0 on a first start, so enter runs on A,
        // then B, then C.
        int sizeInMTS = moveTempStackToStateStack();
        // enter操作
        invokeEnterMethods(sizeInMTS);
    }

    /**
     * 状态机终止
     */
    public final void terminated() {
        logd("terminated start.");
        // Sent through the queue, so messages already queued for now are handled before shutdown.
        sendMessage(-1);
    }

    /**
     * 获取当前最顶部的状态
     */
    public final State getCurrentState() {
        State state = null;
        synchronized (stateStack) {
            if (!stateStack.isEmpty()) {
                state = ((StateInfo) stateStack.get(stateStack.size() - 1)).state;
            }
        }
        return state;
    }

    /**
     * 返回当前状态名
     */
    public final String getCurrentStateName() {
        State state = getCurrentState();
        if (state != null) {
            return state.toString();
        } else {
            return null;
        }
    }

    /**
     * 转换状态
     */
    public final void transitionTo(State destState) {
        logd("transfer to: " + destState);

        // Calling this twice before handleMessage finishes keeps only the last target.
        transitionTarget = destState;
    }

    /**
     * 发送消息
     *
     * @param what 消息
     */
    public final void sendMessage(int what) {
        sendMessage(obtainMessage(what));
    }

    /**
     * 发送消息
     *
     * @param what 消息
     * @param argOne 参数
     */
    public final void sendMessage(int what, int argOne) {
        sendMessage(obtainMessage(what, argOne, 0));
    }

    /**
     * 发送消息
     *
     * @param what 消息
     * @param argOne 参数
     * @param argTwo 参数
     */
    public final void sendMessage(int what, int argOne, int argTwo) {
        sendMessage(obtainMessage(what, argOne, argTwo));
    }

    /**
     * 发送消息
     *
     * @param what 消息
     * @param argOne 参数
     * @param obj 数据
     */
    public final void sendMessage(int what, int argOne, Object obj) {
        sendMessage(obtainMessage(what, argOne, 0, obj));
    }

    /**
     * 发送消息
     *
     * @param what 消息
     * @param obj 数据
     */
    public final void sendMessage(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    /**
     * 延后固定消息(what=14)，参数未使用
     */
    public final boolean deferMessage(int tag) {
        synchronized (deferredMessages) {
            return deferredMessages.add(obtainMessage(14));
        }
    }

    /**
     * 延后消息
     *
     * @param msg 消息
     * @return true 成功 false 失败
     */
    public final boolean deferMessage(Message msg) {
        synchronized (deferredMessages) {
            Message newMsg = obtainMessage();
            // The Looper recycles msg once handleMessage returns, so a copy is kept; obtainMessage
            // gives the copy this handler as its target.
            newMsg.copyFrom(msg);
            return deferredMessages.add(newMsg);
        }
    }

    @Override
    public String toString() {
        State state = getCurrentState();
        return "name=" + mName + " state=" + state;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }

        logd("handleMessage: what = " + getWhatName(msg.what));

        // Looper.quit ends the loop without delivering the messages still queued.
        if (msg.what == -1) { // 标识状态机terminated
            logd("this state machine terminated.");
            getLooper().quit();
            synchronized (stateStack) {
                stateStack.clear();
            }
            tempStack.clear();
            stateInfoMap.clear();
            deferredMessages.clear();
            return;
        }

        if (stateInfoMap.isEmpty()) {
            loge("mStateInfoMap is empty.");
            return;
        }

        StateInfo stateInfo;
        synchronized (stateStack) {
            if (stateStack.isEmpty()) {
                loge("stack should not empty.");
                return;
            }
            stateInfo = (StateInfo) stateStack.get(stateStack.size() - 1);
        }

        // Bubbles up the parent chain: if C returns false, B and then A get the message, and if
        // none returns true it is dropped.
        while (!stateInfo.state.processMessage(msg)) {
            stateInfo = stateInfo.parentInfo;
            if (stateInfo == null) {
                break;
            }
        }

        // Applied whether or not any state handled the message.
        if (transitionTarget != null) {
            logd("transfer to " + transitionTarget.toString());

            synchronized (stateStack) {
                // Returns the deepest active ancestor of the target, which stays on the stack.
                StateInfo commonStateInfo = collectTempStack(transitionTarget);

                popStatesUntil(commonStateInfo);

                int i = moveTempStackToStateStack();

                invokeEnterMethods(i);

                // Runs after the new states have entered, so the new state receives the deferred
                // messages before anything else queued.
                sendDeferredMessages();
            }

            transitionTarget = null;
        }
    }

    /**
     * @param what 消息
     * @return 返回消息名
     */
    public String getWhatName(int what) {
        return "" + what;
    }

    // 框架内部函数
    private void popStatesUntil(StateInfo commonStateInfo) {
        synchronized (stateStack) {
            while (stateStack.size() > 0) {
                StateInfo stateInfo = (StateInfo) stateStack.get(stateStack.size() - 1);
                // A null commonStateInfo never matches, so every state is exited and popped.
                if (stateInfo == commonStateInfo) {
                    break;
                }

                stateInfo.state.exit();
                stateInfo.isActive = false;
                stateStack.remove(stateStack.size() - 1);
            }
        }
    }

    // 框架内部函数
    private void invokeEnterMethods(int from) {
        synchronized (stateStack) {
            for (int i = from; i < stateStack.size(); i++) {
                ((StateInfo) stateStack.get(i)).state.enter();
                ((StateInfo) stateStack.get(i)).isActive = true;
            }
        }
    }

    // 框架内部函数
    private void sendDeferredMessages() {
        // Walking backwards while pushing each message to the front keeps the original order:
        // deferred [X, Y] sends Y and then X, leaving X, Y at the head of the queue.
        for (int i = deferredMessages.size() - 1; i >= 0; i--) {
            Message msg = (Message) deferredMessages.get(i);
            sendMessageAtFrontOfQueue(msg);
        }
        deferredMessages.clear();
    }

    // 框架内部函数
    private int moveTempStackToStateStack() {
        // tempStack is leaf first, so it is appended from its end to keep root-before-leaf order
        // on stateStack. For example, stack [A] plus tempStack [C, B] becomes [A, B, C], and 1 is
        // returned.
        int i = tempStack.size() - 1;
        int j;
        synchronized (stateStack) {
            j = stateStack.size();
            for (int k = i; k >= 0; k--) {
                stateStack.add(tempStack.get(k));
            }
        }
        tempStack.clear();
        return j;
    }

    // 框架内部函数
    private StateInfo collectTempStack(State destState) {
        StateInfo stateInfo = (StateInfo) stateInfoMap.get(destState);
        tempStack.clear();
        if (stateInfo != null) {
            do {
                tempStack.add(stateInfo);
                stateInfo = stateInfo.parentInfo;
                if (stateInfo == null) {
                    break;
                }
            } while (!stateInfo.isActive);
        }
        return stateInfo;
    }

    // 框架内部函数
    private void logd(String logmsg) {
        sLog.debug(mName + "-SM", logmsg);
    }

    // 框架内部函数
    private void loge(String logmsg) {
        sLog.error(mName + "-SM", logmsg);
    }
}
