package com.huawei.hmskit.kit.api;

/**
 * The disconnect reply carries no body; its status code is all that counts.
 */
public class KitDisconnectResponse extends ResponseEntity {
}
