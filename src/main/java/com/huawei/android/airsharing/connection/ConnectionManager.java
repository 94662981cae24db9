/*
 * Keeps a stack of connection states for each device id, so a newer projection protocol can sit on
 * top of an older one, and the older one becomes current again when the newer one disconnects.
 * updateState pushes, pops or edits the top entry, removePreviousScene pops it, and getProtocol
 * reads it. All three lock on the shared map, and a stack is removed from the map once it becomes
 * empty.
 */
package com.huawei.android.airsharing.connection;

import com.huawei.android.airsharing.looper.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ConnectionManager {
    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully built
     * instance.
     */
    private static volatile ConnectionManager instance = null;
    private static Logger sLog = Logger.getInstance();
    /**
     * Maps a device id to a Stack of ConnectionState. The stacks hold the callers' own objects, so
     * a later status edit changes those objects.
     */
    private final Map stateStacks = new HashMap();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false only for a null state or id, a disconnect for an unknown device, or a null top
     * entry. Every other path returns true, even when nothing changes.
     */
    public final boolean updateState(ConnectionState newState) {
        if (newState == null || newState.getDeviceId() == null) {
            sLog.e("ConnectionManager", "updateState failed because deviceId is null.");
            return false;
        }
        synchronized (this.stateStacks) {
            Stack stateStack = (Stack) this.stateStacks.get(newState.getDeviceId());
            if (stateStack == null) {
                // A disconnect with no recorded history has nothing to undo, so no stack is
                // created for it.
                if (newState.getStatus() == ConnectionState.EStatus.DISCONNECTED) {
                    sLog.w("ConnectionManager", "stateStack is null but status is disconnected, not record");
                    return false;
                }
                stateStack = new Stack();
                stateStack.push(newState);
                this.stateStacks.put(newState.getDeviceId(), stateStack);
                sLog.i("ConnectionManager", "stack is null, create stack and push state" + newState + " to stack");
                return true;
            } else if (stateStack.isEmpty()) {
                stateStack.push(newState);
                sLog.i("ConnectionManager", "stack is empty, push state" + newState + " to stack");
                return true;
            } else {
                ConnectionState peekedState = (ConnectionState) stateStack.peek();
                sLog.i("ConnectionManager", "updateState in, current state:" + peekedState + ", new state:" + newState);
                if (peekedState == null) {
                    return false;
                } else if (peekedState.getProjectionProtocol() != newState.getProjectionProtocol()) {
                    if (newState.getStatus() != ConnectionState.EStatus.DISCONNECTED) {
                        stateStack.push(newState);
                    }
                    return true;
                } else if (newState.getStatus() == ConnectionState.EStatus.DISCONNECTED) {
                    stateStack.pop();
                    if (stateStack.isEmpty()) {
                        sLog.i("ConnectionManager", "stateStack is empty so remove");
                        this.stateStacks.remove(newState.getDeviceId());
                    }
                } else if (newState.getStatus() != peekedState.getStatus()) {
                    // For the same protocol with a new status, the top object is edited in place
                    // rather than a duplicate being pushed.
                    peekedState.setStatus(newState.getStatus());
                } else {
                    sLog.i("ConnectionManager", "same state, not need update");
                }
                return true;
            }
        }
    }

    /**
     * Pops the current top state whatever its protocol or status. Returns false when the id is
     * null or nothing is recorded.
     */
    public final boolean removePreviousScene(String deviceId) {
        if (deviceId == null) {
            sLog.e("ConnectionManager", "removePreviousScenes failed because deviceId is null.");
            return false;
        } else {
            synchronized (this.stateStacks) {
                Stack stateStack = (Stack) this.stateStacks.get(deviceId);
                if (stateStack == null || stateStack.isEmpty()) {
                    return false;
                }
                sLog.i("ConnectionManager", "stateStack pop current connection state");
                stateStack.pop();
                if (stateStack.isEmpty()) {
                    sLog.i("ConnectionManager", "stateStack is empty so remove");
                    this.stateStacks.remove(deviceId);
                }
                return true;
            }
        }
    }

    /**
     * Returns INVALID when the id is null or the device has no recorded state.
     */
    public final EProjectionProtocol getProtocol(String deviceId) {
        if (deviceId == null) {
            sLog.e("ConnectionManager", "return invalid because deviceId is null.");
            return EProjectionProtocol.INVALID;
        }
        synchronized (this.stateStacks) {
            Stack stateStack = (Stack) this.stateStacks.get(deviceId);
            if (stateStack == null || stateStack.isEmpty()) {
                return EProjectionProtocol.INVALID;
            }
            return ((ConnectionState) stateStack.peek()).getProjectionProtocol();
        }
    }
}
