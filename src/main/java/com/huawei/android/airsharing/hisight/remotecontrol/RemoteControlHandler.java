/*
 * Handles remote-control messages for a RemoteControlServer on the looper passed in, one message
 * at a time. A start message resets the HID parser, a stop message releases the server, and a data
 * message carries a byte packet. The server's touchState parses that packet's header, and its
 * payload length and input category drive every later check. A valid packet may be decrypted and
 * then goes to one of three private workers or to the server's HID parser. Workers either build
 * key events in the shared static RemoteControlServer.pendingEvents array and inject them, or pass
 * the raw command bytes to the server's eventProcessor.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import android.app.StatusBarManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.android.app.StatusBarManagerEx;
import com.huawei.android.airsharing.authority.UtilTools;
import com.huawei.android.airsharing.reflect.ReflectStatusBarManager;
import com.huawei.android.airsharing.reflect.ReflectTools;

final class RemoteControlHandler extends Handler {
    /**
     * Back-reference whose fields (touchState, keyEnabled, mouseEnabled, hiSightHelper and others)
     * are read and written directly while each message is handled.
     */
    private RemoteControlServer server = null;

    RemoteControlHandler(RemoteControlServer remoteControlServer, Looper looper) {
        super(looper);
        this.server = remoteControlServer;
    }

    @Override
    public final void handleMessage(Message msg) {
        // msg.what 1 starts, 2 carries a packet, 3 stops; 4 and 5 are only logged, and any other
        // value is logged as unsupported.
        switch (msg.what) {
            case 1:
                RemoteControlServer.sLog.i("HiSight-RemoteControl", "handleStartMessage REMOTE_CTRL_START");
                RemoteControlHandler.this.server.resetHidc();
                return;
            case 2:
                boolean bFloderScreen = false;
                RemoteControlServer.sLog.v("HiSight-RemoteControl", "receive remote control");
                if (msg.obj instanceof byte[]) {
                    byte[] receivedData = (byte[]) msg.obj;
                    // A packet that is not a byte array, or is null or empty, falls through to a
                    // silent return.
                    if (!(receivedData == null || receivedData.length == 0)) {
                        // Events are ignored on a folded dual-display device unless it is in PC cast mode.
                        if (RemoteControlHandler.this.server.mirrorFlag && RemoteControlHandler.this.server.displayMode == 3 && !UtilTools.isPcCastMode()) {
                            bFloderScreen = true;
                        }
                        if (!bFloderScreen) {
                            // parseHeader's return value is used below both as the validity signal
                            // (zero means unparseable) and as the offset at which each worker
                            // reads its command.
                            int packetLen = RemoteControlHandler.this.server.touchState.parseHeader(receivedData);
                            int payloadDataLen = RemoteControlHandler.this.server.touchState.getPayloadLength();
                            RemoteControlServer.sLog.i("HiSight-RemoteControl", "data inputCategory is " + RemoteControlHandler.this.server.touchState.getInputCategory());
                            // The version check and the zero-length check both end handling before
                            // any payload length is trusted.
                            if (!RemoteControlHandler.this.server.touchState.isVersionValid() || packetLen == 0) {
                                RemoteControlServer.sLog.w("HiSight-RemoteControl", "Unkonwn Version");
                                return;
                            }
                            boolean bVaild = true;
                            // The payload length must lie in 10..1024 and must not exceed the
                            // received array; for example, 9 fails, and 600 fails for a 500-byte
                            // array even though it is under 1024.
                            if (payloadDataLen < 10) {
                                RemoteControlServer.sLog.e("HiSight-RemoteControl", "The payload data length is shorter than header length, " + payloadDataLen);
                                bVaild = false;
                            } else if (payloadDataLen > 1024) {
                                RemoteControlServer.sLog.w("HiSight-RemoteControl", "REMOTE_CTRLReceiver length exceed MAX length: " + RemoteControlHandler.this.server.touchState.getPayloadLength());
                                bVaild = false;
                            } else if (payloadDataLen > receivedData.length) {
                                RemoteControlServer.sLog.e("HiSight-RemoteControl", "The payload data length is invalid, " + payloadDataLen);
                                bVaild = false;
                            }
                            if (bVaild) {
                                // The category is reported to hiSightHelper before the support
                                // check, so even an unsupported category is recorded.
                                RemoteControlHandler.this.server.hiSightHelper.setRtspInputCategory(RemoteControlHandler.this.server.touchState.getInputCategory());
                                if (!RemoteControlHandler.this.server.isCategoryInputTypeSupported(RemoteControlHandler.this.server.touchState.getInputCategory())) {
                                    RemoteControlServer.sLog.d("HiSight-RemoteControl", "consumePacket bad CategoryType:" + RemoteControlHandler.this.server.touchState.getInputCategory());
                                    return;
                                }
                                if (!(receivedData == null || receivedData.length == 0)) {
                                    // With encryption on, bytes from index 4 up to payloadDataLen
                                    // are decrypted with the server's sessionCategory and
                                    // mSessionKeys; for example, payloadDataLen 100 copies 96
                                    // bytes starting at offset 4.
                                    if (RemoteControlHandler.this.server.encryptionEnabled) {
                                        byte[] receivedPayloadDataResult = new byte[(payloadDataLen - 4)];
                                        System.arraycopy(receivedData, 4, receivedPayloadDataResult, 0, receivedPayloadDataResult.length);
                                        byte[] decryptedData = RemoteControlHandler.this.server.decryptData(RemoteControlHandler.this.server.sessionCategory, receivedPayloadDataResult, RemoteControlHandler.this.server.mSessionKeys);
                                        if (decryptedData == null || decryptedData.length == 0) {
                                            RemoteControlServer.sLog.e("HiSight-RemoteControl", "decryptPacket, decrypt fail");
                                            // An empty buffer marks the failure so that the shared
                                            // check below reports it and stops.
                                            receivedData = new byte[0];
                                        } else {
                                            // The decrypted payload follows a 4-byte header.
                                            byte[] combinedArray = new byte[(decryptedData.length + 4)];
                                            System.arraycopy(receivedData, 0, combinedArray, 0, 4);
                                            System.arraycopy(decryptedData, 0, combinedArray, 4, decryptedData.length);
                                            receivedData = combinedArray;
                                        }
                                    }
                                } else {
                                    RemoteControlServer.sLog.e("HiSight-RemoteControl", "decryptPacket, receivedData is null " + RemoteControlHandler.this.server.mDeviceType);
                                }
                                // This check covers both the decrypt failure and the unencrypted
                                // path, so nothing empty reaches a worker.
                                if (receivedData == null || receivedData.length == 0) {
                                    RemoteControlServer.sLog.e("HiSight-RemoteControl", "consumePacket, decrypt fail.");
                                    RemoteControlHandler.this.server.hiSightHelper.reportRemoteControl(6, 6);
                                    return;
                                }
                                // Categories 0, 2 and 3 turn keyEnabled on and category 1 turns
                                // mouseEnabled on, each before its worker runs. Any other category
                                // does nothing.
                                switch (RemoteControlHandler.this.server.touchState.getInputCategory()) {
                                    case 0:
                                        if (!RemoteControlHandler.this.server.keyEnabled) {
                                            RemoteControlHandler.this.server.keyEnabled = true;
                                        }
                                        RemoteControlServer.sLog.v("HiSight-RemoteControl", "generic input event.");
                                        workGenericInput(receivedData, packetLen);
                                        return;
                                    case 1:
                                        if (!RemoteControlHandler.this.server.mouseEnabled) {
                                            RemoteControlHandler.this.server.mouseEnabled = true;
                                        }
                                        RemoteControlServer.sLog.v("HiSight-RemoteControl", "hidc input event.");
                                        // HID data is parsed only once the server has hidcLoaded,
                                        // otherwise it is dropped. Parsing starts at fixed offset
                                        // 4 rather than at packetLen.
                                        if (RemoteControlHandler.this.server.hidcLoaded) {
                                            RemoteControlHandler.this.server.parseHid(receivedData, 4);
                                            return;
                                        }
                                        return;
                                    case 2:
                                        if (!RemoteControlHandler.this.server.keyEnabled) {
                                            RemoteControlHandler.this.server.keyEnabled = true;
                                        }
                                        RemoteControlServer.sLog.v("HiSight-RemoteControl", "hw input event.");
                                        workHwInput(receivedData, packetLen);
                                        return;
                                    case 3:
                                        if (!RemoteControlHandler.this.server.keyEnabled) {
                                            RemoteControlHandler.this.server.keyEnabled = true;
                                        }
                                        RemoteControlServer.sLog.v("HiSight-RemoteControl", "hw virtual key input event.");
                                        workVirtualKeyInput(receivedData, packetLen);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        } else {
                            RemoteControlServer.sLog.v("HiSight-RemoteControl", "DualDisplay device, Screen floded , not in PC cast mode, so ignore this event");
                            return;
                        }
                    }
                    return;
                }
                return;
            case 3:
                Log.i("HiSight-RemoteControl", "REMOTE_CTRL_STOP -- Stop Receiver Message Loop");
                // Stop hands all teardown to the server.
                RemoteControlHandler.this.server.releaseServer();
                return;
            case 4:
                Log.i("HiSight-RemoteControl", "REMOTE_CTRL_SUSPEND");
                return;
            case 5:
                Log.i("HiSight-RemoteControl", "REMOTE_CTRL_RESUME");
                return;
            default:
                Log.i("HiSight-RemoteControl", "do not support the message");
                return;
        }
    }

    /**
     * Reads a command at start: a code byte, a 2-byte big-endian length, then a 2-byte big-endian
     * key value at start+3. Returns cmdLen+3, or 0 when fewer than 5 bytes remain. Example: bytes
     * 02 00 02 00 18 give code 2, cmdLen 2, key value 24, and return 5.
     */
    private int workVirtualKeyInput(byte[] data, int start) {
        if (start < 0 || data.length - start < 5) {
            Log.e("HiSight-RemoteControl", "workVirtualKeyInput, invalid packet length.");
            return 0;
        }
        int cmdLen = ((data[start + 1] & 255) << 8) | (data[(start + 1) + 1] & 255);
        byte cmdCode = data[start + 0];
        int packetDataLen = cmdLen + 3;
        // When the device type is 5 and the keyguard is locked, nothing is sent, yet the command
        // length is still returned.
        if (RemoteControlHandler.this.server.mDeviceType == 5 && RemoteControlHandler.this.server.isKeyguardLocked()) {
            Log.d("HiSight-RemoteControl", "workVirtualKeyInput, screen locked.");
        } else if (RemoteControlHandler.this.server.isVendorInputTypeSupported(cmdCode)) {
            // The action is recorded for every supported code before the switch, including codes
            // that reach the default branch.
            RemoteControlHandler.this.server.hiSightHelper.recordProjectionAction(13);
            int keyEvent = ((data[start + 3] & 255) << 8) | (data[(start + 3) + 1] & 255);
            int nEvents = 0;
            // Codes 2 and 3 fill pendingEvents[0] and [1] with a pair of events that differ only
            // in the first argument, 0 then 1. Code 2 carries the received key value and code 3
            // passes 0. Codes 4 and 5 act on the status bar directly and leave nEvents at 0, so
            // nothing is injected for them.
            switch (cmdCode) {
                case 2:
                    nEvents = 2;
                    RemoteControlServer.pendingEvents[0] = RemoteControlHandler.this.server.createKeyEvent(0, 4, 0, keyEvent);
                    RemoteControlServer.pendingEvents[1] = RemoteControlHandler.this.server.createKeyEvent(1, 4, 0, keyEvent);
                    break;
                case 3:
                    nEvents = 2;
                    RemoteControlServer.pendingEvents[0] = RemoteControlHandler.this.server.createKeyEvent(0, 3, 0, 0);
                    RemoteControlServer.pendingEvents[1] = RemoteControlHandler.this.server.createKeyEvent(1, 3, 0, 0);
                    break;
                case 4:
                    try {
                        StatusBarManagerEx.preloadRecentApps();
                        StatusBarManagerEx.toggleRecentApps();
                        break;
                    } catch (RemoteException e) {
                        Log.e("HiSight-RemoteControl", " RemoteException   " + e.toString());
                        break;
                    }
                case 5:
                    // The service name comes from ReflectTools.getContextField. If the object
                    // returned is not a StatusBarManager, only a warning is logged.
                    Object statusBar = RemoteControlHandler.this.server.mContext.getSystemService(ReflectTools.getContextField("STATUS_BAR_SERVICE"));
                    if (statusBar instanceof StatusBarManager) {
                        new ReflectStatusBarManager((StatusBarManager) statusBar).expandNotificationsPanel();
                        break;
                    }
                    Log.w("HiSight-RemoteControl", "get StatusBarManager error.");
                    break;
                default:
                    // A supported code not handled here returns at once, skipping injection.
                    return packetDataLen;
            }
            // In PC cast mode the events are still built but never injected.
            if (!RemoteControlHandler.this.server.isCastPlusPcCast()) {
                for (int index = 0; index < nEvents; index++) {
                    RemoteControlHandler.this.server.injectInputEvent(RemoteControlServer.pendingEvents[index]);
                }
            }
        } else {
            Log.d("HiSight-RemoteControl", "workVirtualKeyInput bad cmdCode.");
        }
        return packetDataLen;
    }

    /**
     * Uses the same code/length header as the virtual-key path but needs only 3 bytes. The whole
     * command, cmdLen+3 bytes, is copied and handed to eventProcessor.process with type 2. The
     * return is cmdLen+3 even when the command is rejected or skipped. Example: cmdLen 10 with 8
     * bytes left after start gives 13 > 8, so it logs and returns 13 without copying.
     */
    private int workHwInput(byte[] data, int start) {
        if (start < 0 || data.length - start < 3) {
            Log.e("HiSight-RemoteControl", "workHwInput, invalid packet length.");
            return 0;
        }
        int cmdLen = ((data[start + 1] & 255) << 8) | (data[(start + 1) + 1] & 255);
        byte cmdCode = data[start + 0];
        int packetDataLen = cmdLen + 3;
        // Keeps the arraycopy below within data.
        if (packetDataLen > data.length - start) {
            Log.e("HiSight-RemoteControl", "workHwInput, command length exceeds packet: " + cmdLen);
            return packetDataLen;
        }
        if (!RemoteControlHandler.this.server.isVendorInputTypeSupported(cmdCode)) {
            Log.d("HiSight-RemoteControl", "workHwInput bad cmdCode.");
        } else {
            RemoteControlHandler.this.server.hiSightHelper.recordProjectionAction(13);
            // Forwarding is skipped when the device type is 5 and the keyguard is locked, or when
            // the server flags a secure surface.
            if ((RemoteControlHandler.this.server.mDeviceType != 5 || !RemoteControlHandler.this.server.isKeyguardLocked()) && !RemoteControlHandler.this.server.secureSurface) {
                // For code 0, an inner length at start+3 that plus 3 equals cmdLen is only logged.
                // For example, cmdLen 7 with inner 4 logs. The bytes are forwarded unchanged
                // either way.
                if (cmdCode == (byte) 0 && cmdLen >= 2) {
                    if (cmdLen == (((data[start + 3] & 255) << 8) | (data[(start + 3) + 1] & 255)) + 3) {
                        Log.d("HiSight-RemoteControl", "WorkHwInput, it may be padded by sink side.");
                    }
                }
                byte[] cmdData = new byte[(cmdLen + 3)];
                System.arraycopy(data, start + 0, cmdData, 0, cmdData.length);
                try {
                    Log.d("HiSight-RemoteControl", "WorkHwInput, callback.");
                    // A missing processor is logged and the command is dropped.
                    if (RemoteControlHandler.this.server.eventProcessor == null) {
                        Log.e("HiSight-RemoteControl", "RemotecontrolServer WorkHWInput is null.");
                    } else {
                        RemoteControlHandler.this.server.eventProcessor.process(2, cmdLen + 3, cmdData);
                    }
                } catch (RemoteException e) {
                    // Remote failures are logged and not rethrown, so handleMessage carries on.
                    Log.e("HiSight-RemoteControl", "WorkHwInput RemoteException " + e.getMessage());
                }
            } else {
                Log.i("HiSight-RemoteControl", "workHwInput, screen locked or secure surface: " + RemoteControlHandler.this.server.secureSurface);
            }
        }
        return packetDataLen;
    }

    /**
     * resetHelper parses the body; resolveInputBody yields the offset returned to the caller and
     * resolveEvent yields how many pendingEvents entries to inject. A count above the array length
     * returns 0, so the loop never indexes past the array.
     */
    private int workGenericInput(byte[] data, int eventStartOffset) {
        int countOffset = RemoteControlHandler.this.server.resetHelper.resolveInputBody(data, eventStartOffset);
        int num = RemoteControlHandler.this.server.resetHelper.resolveEvent(data, eventStartOffset);
        if (num > RemoteControlServer.pendingEvents.length) {
            return 0;
        }
        // In PC cast mode nothing is injected, but the parsed offset is still returned.
        if (RemoteControlHandler.this.server.isCastPlusPcCast()) {
            return countOffset;
        }
        for (int i = 0; i < num; i++) {
            RemoteControlHandler.this.server.injectInputEvent(RemoteControlServer.pendingEvents[i]);
        }
        return countOffset;
    }
}
