package com.huawei.android.airsharing.netwrokmgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers to manage our listener list.
 *
 */
class NetworkMgrListenerList {
    /*
     * NetworkStateListener list
     */
    private List listeners = null;

    /**
     * constructor function, this will create list instance.
     */
    NetworkMgrListenerList() {
        // The initial capacity is 5; the list grows as needed.
        listeners = new ArrayList(5);
    }

    /**
     * get the listener list size.
     *
     * @return listener list size
     */
    public synchronized int getListSize() {
        return listeners.size();
    }

    /**
     * add listener to listener list.
     *
     * @param listener add a new listener to list
     */
    public synchronized void addListener(NetworkStateListener listener) {
        // Null is ignored and duplicates are kept, so a listener added twice is notified twice and
        // each remove takes out one copy.
        if (null != listener) {
            listeners.add(listener);
            NetworkMgr.sLog.d("NetworkMgr", "addNewListener, size=" + listeners.size());
        }
    }

    /**
     * remove the listener object from network listener list.
     *
     * @param listener which one will be removed from list
     */
    public synchronized void removeListener(NetworkStateListener listener) {
        if (null != listener) {
            listeners.remove(listener);
            NetworkMgr.sLog.d("NetworkMgr", "removeNewListener, size=" + listeners.size());
        }
    }

    /**
     * call all listener's onStateChange function.
     *
     * @param netState  current netState code
     * @param stateInfo current network state information
     */
    public synchronized void notifyNetStateChange(int netState, NetworkStateInfo stateInfo) {
        NetworkMgr.sLog.d("NetworkMgr", "sendNetWorkStateChange in netState " + netState + " mListenerList.size="
                + listeners.size());
        // Callbacks run while this list's lock is held. Another thread that adds or removes a
        // listener waits until notification ends. The same thread changing the list from a
        // callback makes the iterator throw ConcurrentModificationException.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            NetworkStateListener listener = (NetworkStateListener) it.next();
            listener.onStateChanged(netState, stateInfo);
        }
    }

    /**
     * call all listener's onErrorCode function.
     *
     * @param netState current netState code
     */
    public synchronized void notifyEngineStateChange(int netState) {
        NetworkMgr.sLog.d("NetworkMgr", "sendNetWorkEngineStateChange in netState =" + netState + " mListenerList.size="
                + listeners.size());
        // Same locking as notifyNetStateChange; only the state code is passed, not any network
        // info.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            NetworkStateListener listener = (NetworkStateListener) it.next();
            listener.onErrorCode(netState);
        }
    }
}
