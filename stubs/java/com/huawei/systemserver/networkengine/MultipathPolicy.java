package com.huawei.systemserver.networkengine;

/**
 * Stand-in for the phone vendor's multipath policy record (system server); the app passes none.
 */
public class MultipathPolicy {
}
