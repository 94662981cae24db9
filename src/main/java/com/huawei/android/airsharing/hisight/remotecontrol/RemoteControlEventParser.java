/*
 * Turns binary remote-control packets from a RemoteControlServer into Android MotionEvent and
 * KeyEvent objects and writes them into the server's shared pendingEvents array. For each packet
 * the server calls resolveInputBody to read the 3-byte header, then calls resolveEvent with the
 * same index. resolveEvent picks a touch, mouse, generic-mouse, scroll or key builder from the
 * stored input type and returns how many array slots it filled, counting from slot 0. Remote pixel
 * positions are divided by the remote width and height, mapped to the local screen by the primary-
 * or secondary-screen translation, and staged in the pointer arrays by doTranslateCoord. The last
 * touch event, the gesture times and the button states persist between calls, so each packet is
 * interpreted against the ones before it.
 */
package com.huawei.android.airsharing.hisight.remotecontrol;

import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.huawei.android.airsharing.looper.Utils;
import com.huawei.android.airsharing.reflect.ReflectMotionEvent;

import java.util.ArrayList;

public final class RemoteControlEventParser {
    /**
     * Body length taken from header bytes 1 and 2. isMultiPointsInjectValid reads the trailing
     * remote timestamp only when this is at least the pointer records plus four bytes.
     */
    private int bodyLength;
    
    /**
     * Supplies the screen and remote sizes and ratios, the display mode and id, the device type,
     * the event factories for key events, and the static pendingEvents array that every builder
     * writes into.
     */
    private RemoteControlServer server;

    /**
     * Set from header byte 0 by resolveInputBody and read by resolveEvent. resolveInputBody must
     * therefore run first for every packet, or the previous packet's type is reused.
     */
    private int inputType;

    /**
     * Becomes true once a touch packet carries more than one pointer. While it is true,
     * handlePointerChange compares each packet's pointer count with lastMotionEvent to produce
     * pointer-down, pointer-up or move actions.
     */
    private boolean multiTouch;

    /**
     * Most recent touch event built by createTouchEvents, or null before the first one.
     * handlePointerChange reads its pointer count, pointer ids and times to detect added or lifted
     * fingers.
     */
    private MotionEvent lastMotionEvent;

    /**
     * Set by handlePointerChange when it has already placed a pointer-up event in slot 0.
     * createTouchEvents then writes its own event into slot 1.
     */
    private boolean pointerStateChanged;

    /**
     * Lets clampCoordinate pin slightly out-of-range coordinates to the screen edge instead of
     * rejecting them. It is set only for up, move and, in the generic-mouse case, hover-move and
     * button-release packets, and resolveEvent clears it after each dispatch.
     */
    private boolean pointerActive;

    /**
     * Event time given to touch events: local down time plus the remote interval since the down,
     * or current uptime as a fallback.
     */
    private long eventTime;

    /**
     * Local uptime taken at the last touch ACTION_DOWN. It is reused as the down time of every
     * later touch event in the gesture.
     */
    private long downTime;

    /**
     * Remote timestamp recorded at the last touch ACTION_DOWN. Later intervals are measured from
     * it.
     */
    private long lastRemoteTime;

    /**
     * Button state from the last generic-mouse down or up on the default display. The next packet
     * compares against it to decide whether the pressed state actually changed.
     */
    private int leftButtonState;

    /**
     * Button state after the last generic-mouse button press or release on the default display.
     * Together with previousMouseButtonState it decides whether addModifierEvent emits a key
     * event.
     */
    private int mouseButtonState;

    private int previousMouseButtonState;

    /**
     * Working pointer slots that doTranslateCoord fills from index 0 upward for the current
     * packet. The 50 entries match the 0 to 50 pointer-count check in createTouchEvents.
     */
    private PointerProperties[] pointerProperties = new PointerProperties[50];

    /**
     * Snapshot of the working slots taken by syncPointerArrays before a touch packet overwrites
     * them. handlePointerChange uses it to build a pointer-up event that still holds the previous
     * packet's pointers.
     */
    private PointerProperties[] syncedPointerProperties = new PointerProperties[50];

    /**
     * Working coordinates for the current packet, stored in screen pixels with pressure, at the
     * same positions as pointerProperties.
     */
    private PointerCoords[] pointerCoords = new PointerCoords[50];

    /**
     * Snapshot of pointerCoords from before the current packet, paired with
     * syncedPointerProperties for the pointer-up event.
     */
    private PointerCoords[] syncedPointerCoords = new PointerCoords[50];

    // index of the next pointer slot to be filled
    private int pointerIndex = 0;

    /**
     * Starts with no previous touch event and every time and button state at zero. It allocates
     * all 50 entries of the four pointer arrays up front, so later code clears and reuses entries
     * and never checks them for null.
     */
    RemoteControlEventParser(final RemoteControlServer instance) {
        this.server = instance;
        this.multiTouch = false;
        this.lastMotionEvent = null;
        this.pointerStateChanged = false;
        this.pointerActive = false;
        this.eventTime = 0;
        this.downTime = 0;
        this.lastRemoteTime = 0;
        this.leftButtonState = 0;
        this.mouseButtonState = 0;
        this.previousMouseButtonState = 0;

        for (int i = 0; i < 50; ++i) {
            this.pointerProperties[i] = new PointerProperties();
            this.syncedPointerProperties[i] = new PointerProperties();
            this.pointerCoords[i] = new PointerCoords();
            this.syncedPointerCoords[i] = new PointerCoords();
        }
    }

    /**
     * Clears only the mouse button tracking. The multi-touch flag, the last motion event and the
     * gesture times are left as they are.
     */
    public final void reset() {
        this.leftButtonState = 0;
        this.mouseButtonState = 0;
        this.previousMouseButtonState = 0;
    }

    /**
     * Builds an event from the first pointerCount entries of either the synced arrays (curPt true)
     * or the working arrays. The flag argument is passed in the meta-state position of obtain.
     * Device type 4 takes the reflected obtain with a button state of 1 and a device id of 0,
     * whatever the caller passed. Virtual input mode takes the reflected obtain with the server's
     * device id and display id. Every other case uses the platform obtain, which has no display
     * id.
     */
    private MotionEvent buildMotionEvent(final int action, final int pointerCount, final int inputSource,
            final long downTime, final long createTime, final boolean curPt, final int buttonState, final int flag) {
        final int usedPt = 0;
        final MotionEvent motionEvent;

        // A time of 0 or less means "now", so callers pass 0 to stamp the event with the current
        // uptime. Before the first touch down the stored downTime is 0 and is replaced in the same
        // way.
        final long actualDownTime = (downTime > 0) ? downTime : SystemClock.uptimeMillis();
        final long actualCreateTime = (createTime > 0) ? createTime : SystemClock.uptimeMillis();
        final PointerProperties[] pt = (curPt) ? this.syncedPointerProperties : this.pointerProperties;
        final PointerCoords[] point = (curPt) ? this.syncedPointerCoords : this.pointerCoords;
        if (server.mDeviceType == 4) {
            motionEvent = ReflectMotionEvent.obtain(actualDownTime, actualCreateTime, action, pointerCount, pt, point,
                    flag, 1, 2.0f, 2.1f, usedPt, 0, inputSource, this.server.displayId,
                    393216);
        } else {
            if (server.isVirtualInputMode()) {
                motionEvent = ReflectMotionEvent.obtain(actualDownTime, actualCreateTime, action, pointerCount, pt,
                        point, flag, buttonState, 2.0f, 2.1f, this.server.deviceId, 0, inputSource,
                        this.server.displayId, 393216);

            } else {
                motionEvent = MotionEvent.obtain(actualDownTime, actualCreateTime, action, pointerCount, pt, point,
                        flag, buttonState, 2.0f, 2.1f, this.server.deviceId, 0, inputSource,
                        393216);
            }
        }

        return motionEvent;
    }

    /**
     * The header is three bytes: the input type, then a big-endian unsigned 16-bit body length.
     * The method returns the body length plus 3 so the caller can step to the next record. For
     * example, bytes 02 00 0C give type 2, body 12 and a return of 15. When the header does not
     * fit it returns 0 and leaves inputType and bodyLength from the previous packet.
     */
    final int resolveInputBody(final byte[] rawData, final int index) {
        int ret = 0;
        if ((index >= 0) && ((index + RemoteControlServer.INDEX_2) < rawData.length)) {
            this.inputType = rawData[index + RemoteControlServer.INDEX_0];
            this.bodyLength = ((rawData[index + RemoteControlServer.INDEX_1] & RemoteControlServer.INT_255) << RemoteControlServer.OFFSET_8)
                    | ((rawData[index + RemoteControlServer.INDEX_2]) & RemoteControlServer.INT_255);
            server.hiSightHelper.setRtspInputType(this.inputType);
            ret = this.bodyLength + 3;
        } else {
            Log.w("HiSight-RemoteControl", "resolveInputBody overflow, not expect go in");
        }
        return ret;
    }

    /**
     * index still points at the header, so every handler reads its body from offset 3 onward.
     * Types the server does not support, types 5 to 8 and unknown types create nothing and return
     * 0. The return value is the number of pendingEvents slots filled from slot 0.
     */
    final int resolveEvent(final byte[] rawData, final int index) {
        int eventNum = 0;
        if (!this.server.isGenericInputTypeSupported(this.inputType)) {
            Log.d("HiSight-RemoteControl", "resolveEvent bad InputType.");
        } else {
            switch (this.inputType) {
                case 0:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic left point down");
                    eventNum = this.createTouchEvents(rawData, index, MotionEvent.ACTION_DOWN);
                    break;
                case 1:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic left point up");
                    // Up and move set pointerActive before building, so on device types 7 and 8 a
                    // point just off the screen is pinned to the edge. A down packet gets no
                    // clamping, so an off-screen down is rejected.
                    this.pointerActive = true;
                    eventNum = this.createTouchEvents(rawData, index, MotionEvent.ACTION_UP);
                    break;
                case 2:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic left move");
                    this.pointerActive = true;
                    eventNum = this.createTouchEvents(rawData, index, MotionEvent.ACTION_MOVE);
                    break;
                case 3:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic left key down");
                    eventNum = this.createKeyEvent(rawData, index, true);
                    break;
                case 4:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic left key up");
                    eventNum = this.createKeyEvent(rawData, index, false);
                    break;
                case 5:
                    // Types 5 to 8 are only logged; eventNum stays 0, so no event is delivered.
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic zoom");
                    break;
                case 6:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic vertical scroll");
                    break;
                case 7:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic horizontal scroll");
                    break;
                case 8:
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic rotate");
                    break;
                case 9:
                    // 9鼠标按下
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic mouse down");
                    // The touch action passed here is 0 for down, 1 for up and 2 for move, which
                    // is what createMouseEvents expects.
                    eventNum = this.createMouseEvents(rawData, index, 0);
                    break;
                case 10:
                    // 10 鼠标左键放开
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic mouse up");
                    eventNum = this.createMouseEvents(rawData, index, 1);
                    break;
                case 11:
                    // 11 鼠标左键移动
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic lmouse move");
                    eventNum = this.createMouseEvents(rawData, index, 2);
                    break;
                case 12:
                    // 12 鼠标纵向滚动
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic vertical wheel");
                    // 0 selects vertical scrolling and 1 selects horizontal; both write only slot
                    // 0.
                    eventNum = this.handleScrollEvent(rawData, index, 0);
                    break;
                case 13:
                    // 13 鼠标横向滚动
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic horizontal wheel");
                    eventNum = this.handleScrollEvent(rawData, index, 1);
                    break;
                case 15:
                    // 15 通用鼠标事件
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic mouse");
                    // Layout from the header start: four-byte action at +3, action button at +7,
                    // button state at +11, meta state at +15, a two-byte skip length at +19, then
                    // two-byte x and y after the skipped bytes. At least 24 bytes must follow
                    // index.
                    if ((index < 0) || ((index + 23) >= rawData.length)) {
                        Log.w("HiSight-RemoteControl", "create generic mouse event overflow, not expect go in");
                        break;
                    }
                    
                    // Resets the slot counter so doTranslateCoord writes this mouse pointer into
                    // slot 0.
                    this.pointerIndex = 0;

                    // A zero remote size would make the normalised position infinite or NaN, and a
                    // zero screen size would put every point at 0, so these packets are dropped.
                    if ((this.server.remoteHeight == 0) || (this.server.screenWidth == 0)
                            || (this.server.remoteWidth == 0) || (this.server.screenHeight == 0)) {
                        Log.w("HiSight-RemoteControl", "screen size is wrong");
                        break;
                    }

                    final int action = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_4,
                            index + RemoteControlServer.AvDefs.INDEX_3);
                    final int actionButton = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_4,
                            index + RemoteControlServer.AvDefs.INDEX_7);
                    final int buttonState = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_4,
                            index + RemoteControlServer.AvDefs.INDEX_11);
                    final int metaState = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_4,
                            index + RemoteControlServer.AvDefs.INDEX_15);
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "createGenericMouseEvents action : " + action
                            + ", actionButton : " + actionButton + ", buttonState : " + buttonState + ", metaState : "
                            + metaState);

                    int offset = index;

                    offset += RemoteControlServer.AvDefs.INDEX_19;
                    final int xOffset = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_2,
                            offset);

                    // The position follows a block whose length is the two-byte value just read.
                    // With a skip length of 0, x is read at index+21 and y at index+23, and the
                    // bounds check then needs index+24 to be inside the array.
                    offset += RemoteControlServer.AvDefs.INDEX_2 + xOffset;
                    if ((xOffset < 0) || ((offset + RemoteControlServer.AvDefs.INDEX_3) >= rawData.length)) {
                        Log.w("HiSight-RemoteControl", "create generic mouse event overflow, not expect go in");
                        break;
                    }
                    final int xPos = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_2, offset);

                    offset += RemoteControlServer.AvDefs.INDEX_2;
                    final int yPos = Utils.byteArrayToIntAt(rawData, RemoteControlServer.AvDefs.BYTE_LENGTH_2, offset);

                    RemoteControlServer.sLog.debug("HiSight-RemoteControl", "generic mouse event posX : " + xPos
                            + ", posY : " + yPos);

                    // Only the low byte holds the action kind. Up, move, hover-move and
                    // button-release enable edge clamping; down, button-press and the other kinds
                    // do not, so a press that lands off the screen is rejected.
                    switch (action & RemoteControlServer.AvDefs.INT_255) {
                        case MotionEvent.ACTION_UP: {
                            this.pointerActive = true;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            this.pointerActive = true;
                            break;
                        }
                        case MotionEvent.ACTION_HOVER_MOVE: {
                            this.pointerActive = true;
                            break;
                        }
                        case MotionEvent.ACTION_BUTTON_RELEASE: {
                            this.pointerActive = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Uses pointer id 0 with the mouse tool type. pointerActive is cleared right
                    // afterwards so that clamping affects only this translation.
                    final boolean success = doTranslateCoord(xPos / (float)this.server.remoteWidth,
                            yPos / (float)this.server.remoteHeight, 0, MotionEvent.TOOL_TYPE_MOUSE);
                    this.pointerActive = false;

                    if (!success) {
                        Log.w("HiSight-RemoteControl", "inject generic mouse event failed !");
                        return eventNum;
                    }

                    boolean stateChanged = true;
                    int localButtonState = buttonState;

                    // On the default display, down and up packets are compared with
                    // leftButtonState, and press and release packets with mouseButtonState. Only a
                    // flip between "no primary, secondary or tertiary bit" and "some bit" counts,
                    // so going from state 1 to state 3 creates no motion event. On other displays
                    // stateChanged stays true and every packet produces an event.
                    if (this.server.displayId == Display.DEFAULT_DISPLAY) {
                        // on the default display the tertiary button is remapped to bit 0x100
                        if ((localButtonState & MotionEvent.BUTTON_TERTIARY) != 0) {
                            // After the remap, bit 4 is gone, so isPointerDown no longer sees a
                            // tertiary-only press. Such a press becomes state 0x100, which
                            // produces a key-down through addModifierEvent but no motion event.
                            localButtonState &= ~MotionEvent.BUTTON_TERTIARY;
                            localButtonState |= 0x100;
                        }

                        switch (action & RemoteControlServer.AvDefs.INT_255) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_DOWN: {
                                final int oldState = this.leftButtonState;
                                this.leftButtonState = localButtonState;
                                stateChanged = isPointerStateChanged(oldState, this.leftButtonState);
                                break;
                            }
                            case MotionEvent.ACTION_BUTTON_PRESS:
                            case MotionEvent.ACTION_BUTTON_RELEASE: {
                                this.previousMouseButtonState = this.mouseButtonState;
                                this.mouseButtonState = localButtonState;
                                stateChanged = isPointerStateChanged(this.previousMouseButtonState,
                                        this.mouseButtonState);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }

                    // A button press may put a key-down before the motion event, and a button
                    // release may put a key-up after it. addModifierEvent adds either one only
                    // when bit 0x100 flips.
                    if ((action & RemoteControlServer.AvDefs.INT_255) == MotionEvent.ACTION_BUTTON_PRESS) {
                        eventNum = this.addModifierEvent(eventNum, KeyEvent.ACTION_DOWN,
                                this.previousMouseButtonState, this.mouseButtonState);
                    }

                    if (stateChanged) {
                        // The event gets the button state as received, not the remapped one; the
                        // remap only drives state tracking and the extra key events. The action
                        // button is set through the ReflectMotionEvent wrapper because obtain
                        // takes no action-button argument.
                        final MotionEvent motionEvent = this.buildMotionEvent(action, 1, InputDevice.SOURCE_MOUSE, 0, 0,
                                false, buttonState, metaState);
                        final ReflectMotionEvent reflectMotionEvent = new ReflectMotionEvent(motionEvent);
                        reflectMotionEvent.setActionButton(actionButton);
                        RemoteControlServer.pendingEvents[eventNum++] = motionEvent;
                    }

                    if ((action & RemoteControlServer.AvDefs.INT_255) == MotionEvent.ACTION_BUTTON_RELEASE) {
                        eventNum = this.addModifierEvent(eventNum, KeyEvent.ACTION_UP,
                                this.previousMouseButtonState, this.mouseButtonState);
                    }
                    break;
                default:
                    Log.d("HiSight-RemoteControl", "unsupport event");
                    break;
            }
            // Cleared for every dispatched type, so the clamping permission never carries over to
            // the next packet.
            this.pointerActive = false;
        }

        return eventNum;
    }

    /**
     * Byte +3 is the mouse type. Type 2 produces a BACK key event with eventAction as the key
     * action, except for move packets (input type 11). Type 1 produces nothing. Type 0 reads one
     * position, with x at +4 and y at +6 as big-endian 16-bit values, and builds mouse-source
     * motion events. Down and up share the values 0 and 1 in MotionEvent and KeyEvent, so
     * eventAction serves both.
     */
    private int createMouseEvents(final byte[] rawData, final int index, final int eventAction) {
        int eventNum = 0;
        if ((index >= 0) && ((index + 7) < rawData.length)) {
            final byte mouseType = rawData[index + RemoteControlServer.INDEX_3];
            RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                    "mouseType: " + mouseType + ", mInputTypeId: " + this.inputType);

            if ((mouseType == 2) && (this.inputType != 11)) {
                RemoteControlServer.pendingEvents[eventNum++] = this.server.createKeyEvent(eventAction,
                        KeyEvent.KEYCODE_BACK, 0, 0);
            } else if (mouseType == 1) {
                // mouse-like touch: no event is created
            } else if (mouseType == 0) {
                this.pointerIndex = 0;
                if ((this.server.screenHeight == 0) || (this.server.screenWidth == 0)
                        || (this.server.remoteHeight == 0) || (this.server.remoteWidth == 0)) {
                    Log.w("HiSight-RemoteControl", "screen size is wrong");
                    return eventNum;
                }

                int offset = index;

                // The loop body runs once, for pointer id 0. For example, bytes 01 E0 00 F0 give x
                // 480 and y 240, and a 960 by 480 remote turns them into 0.5 and 0.5.
                for (int i = 0; i <= 0; ++i) {
                    offset += RemoteControlServer.INDEX_4;
                    final int msb1 = rawData[offset + i] & RemoteControlServer.INT_255;
                    final int lsb1 = rawData[offset + RemoteControlServer.INDEX_1 + i] & RemoteControlServer.INT_255;
                    offset += RemoteControlServer.INDEX_2;
                    final int msb2 = rawData[offset + i] & RemoteControlServer.INT_255;
                    final int lsb2 = rawData[offset + RemoteControlServer.INDEX_1 + i] & RemoteControlServer.INT_255;

                    final int pozX = (msb1 << RemoteControlServer.OFFSET_8) | lsb1;
                    final int pozY = (msb2 << RemoteControlServer.OFFSET_8) | lsb2;
                    RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                            "pozX: " + pozX + ", pozY: " + pozY + ", remoteWidth: " + this.server.remoteWidth
                                    + ", remoteHeight: " + this.server.remoteHeight + ", pointId: "
                                    + 0 + ", MotionEvent.TOOL_TYPE_MOUSE: "
                                    + MotionEvent.TOOL_TYPE_MOUSE);

                    if (!doTranslateCoord(pozX / (float)this.server.remoteWidth,
                            pozY / (float)this.server.remoteHeight, 0,
                            MotionEvent.TOOL_TYPE_MOUSE)) {
                        Log.w("HiSight-RemoteControl", "isInjectFlag is false");
                        return eventNum;
                    }
                }

                // A down emits ACTION_DOWN and then BUTTON_PRESS with the primary button, both
                // with button state 1. An up emits BUTTON_RELEASE and then ACTION_UP, both with
                // state 0. A move emits one event with state 1. Press therefore follows down, and
                // release comes before up.
                if (MotionEvent.ACTION_DOWN == eventAction) {
                    RemoteControlServer.pendingEvents[eventNum++] = this.buildMotionEvent(eventAction, 1,
                            InputDevice.SOURCE_MOUSE, 0, 0, false, 1, 0);
                    MotionEvent motionEvent = this.buildMotionEvent(MotionEvent.ACTION_BUTTON_PRESS, 1,
                            InputDevice.SOURCE_MOUSE, 0, 0, false, 1, 0);
                    final ReflectMotionEvent reflectMotionEvent = new ReflectMotionEvent(motionEvent);
                    reflectMotionEvent.setActionButton(MotionEvent.BUTTON_PRIMARY);
                    RemoteControlServer.pendingEvents[eventNum++] = motionEvent;
                } else if (MotionEvent.ACTION_UP == eventAction) {
                    MotionEvent motionEvent = this.buildMotionEvent(MotionEvent.ACTION_BUTTON_RELEASE, 1,
                            InputDevice.SOURCE_MOUSE, 0, 0, false, 0, 0);
                    final ReflectMotionEvent reflectMotionEvent = new ReflectMotionEvent(motionEvent);
                    reflectMotionEvent.setActionButton(MotionEvent.BUTTON_PRIMARY);
                    RemoteControlServer.pendingEvents[eventNum++] = motionEvent;
                    RemoteControlServer.pendingEvents[eventNum++] = this.buildMotionEvent(eventAction, 1,
                            InputDevice.SOURCE_MOUSE, 0, 0, false, 0, 0);
                } else {
                    RemoteControlServer.pendingEvents[eventNum++] = this.buildMotionEvent(eventAction, 1,
                            InputDevice.SOURCE_MOUSE, 0, 0, false, 1, 0);
                }
            }
        } else {
            Log.w("HiSight-RemoteControl", "createTouchEvents overflow, not expect go in");
        }

        return eventNum;
    }

    /**
     * Body: the high bit of byte +3 gives the direction, +4 and +5 a 16-bit magnitude, +6 and +7
     * the x position, +8 and +9 the y position. The position goes through the same checks and
     * translation as doTranslateCoord, but into a local PointerCoords, so the pointer slots are
     * left untouched. The result is 1 whenever the position is accepted, and the event goes only
     * to slot 0.
     */
    private int handleScrollEvent(final byte[] rawData, final int index, final int scrollAction) {
        PointerCoords pCoords = null;
        int retCode = 0;

        if ((index >= 0) && ((index + 9) < rawData.length)) {
            int value;
            int direction;
            int xOffset;
            int xPos;
            int yOffset;
            int yPos;

            // Masking with 128 leaves 0 or 128. For example, byte 0x80 with magnitude 0x0003
            // scrolls +3, while byte 0x00 with the same magnitude scrolls -3.
            direction = rawData[index + RemoteControlServer.INDEX_3] & RemoteControlServer.INT_128;
            value = ((rawData[index + RemoteControlServer.INDEX_4] & RemoteControlServer.INT_255)
                    << RemoteControlServer.OFFSET_8)
                    | (rawData[index + RemoteControlServer.INDEX_5] & RemoteControlServer.INT_255);
            xOffset = rawData[index + RemoteControlServer.INDEX_6] & RemoteControlServer.INT_255;
            xPos = rawData[index + RemoteControlServer.INDEX_7] & RemoteControlServer.INT_255;
            xOffset = (xOffset << RemoteControlServer.OFFSET_8) | xPos;
            yOffset = rawData[index + RemoteControlServer.INDEX_8] & RemoteControlServer.INT_255;
            yPos = rawData[index + RemoteControlServer.INDEX_9] & RemoteControlServer.INT_255;
            yOffset = (yOffset << RemoteControlServer.OFFSET_8) | yPos;

            final float codX = xOffset / (float)this.server.remoteWidth;
            final float codY = yOffset / (float)this.server.remoteHeight;

            // Coordinates outside 0 to 1 are accepted only when the virtual display mode is 1 and
            // the display is not a PC smart display.
            if (((codX >= 0.0f) && (codX <= 1.0f) && (codY >= 0.0f) && (codY <= 1.0f))
                    || ((this.server.virtualDisplayMode == 1)
                            && !this.server.isPcSmartDisplay())) {
                final TouchPoint point;
                if (this.server.displayMode == 3) {
                    point = this.translateCoordForSecondaryScreen(codX, codY);
                } else {
                    point = this.translateCoordForPrimaryScreen(codX, codY);
                }
                float x = point.getX();
                float y = point.getY();
                // A PC normal display replaces the translated point with remote size over screen
                // size. For example, codX 0.5 with a 1920 remote and a 2560 screen gives 0.375.
                if (this.server.isPcNormalDisplay()) {
                    x = (this.server.remoteWidth * codX) / this.server.screenWidth;
                    y = (this.server.remoteHeight * codY) / this.server.screenHeight;
                }

                if (((x >= 0.0f) && (x <= 1.0f) && (y >= 0.0f) && (y <= 1.0f))
                        || ((this.server.virtualDisplayMode == 1)
                                && !this.server.isPcSmartDisplay())) {
                    pCoords = new PointerCoords();

                    // Converts the normalised point to local screen pixels. It is truncated to int
                    // when the scroll event is built.
                    pCoords.setAxisValue(MotionEvent.AXIS_X, this.server.screenWidth * x);
                    pCoords.setAxisValue(MotionEvent.AXIS_Y, this.server.screenHeight * y);
                } else {
                    Log.w("HiSight-RemoteControl",
                            "doTranslateCoord bad coords codx:" + x + " cody:" + y);
                }
            }

            if (pCoords == null) {
                Log.w("HiSight-RemoteControl", "handleScrollEvent bad coords");
            } else {
                if (direction == 0) {
                    value = 0 - value;
                }

                if (scrollAction == RemoteControlServer.INDEX_0) {
                    // createScrollEvent takes the horizontal amount first, so vertical scrolling
                    // passes the value in the second argument.
                    RemoteControlServer.pendingEvents[RemoteControlServer.INDEX_0] = this.createScrollEvent(0, value, 0,
                            (int)pCoords.x, (int)pCoords.y);
                } else if (scrollAction == RemoteControlServer.INDEX_1) {
                    // horizontal scroll
                    RemoteControlServer.pendingEvents[RemoteControlServer.INDEX_0] = this.createScrollEvent(value, 0, 0,
                            (int)pCoords.x, (int)pCoords.y);
                } else {
                    Log.w("HiSight-RemoteControl", "scrollType invalid");
                }
                retCode = 1;
            }
        } else {
            Log.w("HiSight-RemoteControl", "handleScrollEvent overflow, not expect go in");
        }
        return retCode;
    }

    /**
     * Builds a single-pointer ACTION_SCROLL at the given pixel position, stamped with the current
     * uptime as both down and event time. The signed amounts go in AXIS_VSCROLL and AXIS_HSCROLL.
     * Virtual input mode uses the reflected obtain with the server's device id and display id;
     * otherwise the platform obtain is called with device id 0.
     */
    private MotionEvent createScrollEvent(final int horizontal, final int vertical, final int metaState,
            final int xPos, final int yPos) {
        MotionEvent retMotion;

        PointerProperties[] ptArray = new PointerProperties[1];
        ptArray[0] = new PointerProperties();
        ptArray[0].id = 0;
        ptArray[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

        PointerCoords[] coords = new PointerCoords[1];
        coords[0] = new PointerCoords();
        coords[0].x = xPos;
        coords[0].y = yPos;
        coords[0].orientation = 0;
        coords[0].pressure = 1.0f;
        coords[0].size = 1.0f;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vertical);
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal);

        final long now = SystemClock.uptimeMillis();
        Log.w("HiSight-RemoteControl",
                "createScrollEvent SOURCE_MOUSE horizontal " + horizontal + " vertical " + vertical + " meta 0");

        if (this.server.isVirtualInputMode()) {
            retMotion = ReflectMotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, ptArray, coords, 0, 0, 1.0f,
                    1.0f, this.server.deviceId, 0, InputDevice.SOURCE_MOUSE, this.server.displayId,
                    131072);
        } else {
            retMotion = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, ptArray, coords, 0, 0, 1.0f, 1.0f,
                    0, 0, InputDevice.SOURCE_MOUSE, 131072);
        }

        return retMotion;
    }

    /**
     * Body: a 16-bit key code at +4 and +5, and a 32-bit big-endian meta state at +8 to +11; bytes
     * +6 and +7 are not read. For example, 00 1D gives key code 29, and 00 00 00 01 gives meta
     * state 1. The key event is written to slot 0 and 1 is returned, or 0 when fewer than 12 bytes
     * follow index.
     */
    private int createKeyEvent(final byte[] buffer, final int index, final boolean keyDown) {
        // BYTE_LENGTH_2 + INDEX_4 key
        int eventNum = 1;
        int localIndex = 0;
        int keyCode;
        int metaState;

        if ((index >= 0) && ((index + 11) < buffer.length)) {
            keyCode = (buffer[index + RemoteControlServer.INDEX_4] & RemoteControlServer.INT_255)
                    << RemoteControlServer.OFFSET_8;
            localIndex = buffer[index + RemoteControlServer.INDEX_4 + RemoteControlServer.INDEX_1]
                    & RemoteControlServer.INT_255;
            keyCode |= localIndex;
            // BYTE_LENGTH_4 + INDEX_8 metaState
            metaState = (buffer[index + RemoteControlServer.INDEX_8] & RemoteControlServer.INT_255)
                    << RemoteControlServer.AvDefs.OFFSET_24;
            localIndex = buffer[index + RemoteControlServer.INDEX_8 + RemoteControlServer.INDEX_1]
                    & RemoteControlServer.INT_255;
            localIndex = localIndex << RemoteControlServer.AvDefs.OFFSET_16;
            metaState |= localIndex;
            localIndex = buffer[index + RemoteControlServer.INDEX_8 + RemoteControlServer.INDEX_2]
                    & RemoteControlServer.INT_255;
            localIndex = localIndex << RemoteControlServer.AvDefs.OFFSET_8;
            metaState |= localIndex;
            localIndex = buffer[index + RemoteControlServer.INDEX_8 + RemoteControlServer.INDEX_3]
                    & RemoteControlServer.INT_255;
            metaState |= localIndex;
        } else {
            Log.w("HiSight-RemoteControl", "createKeyEvent overflow, not expect go in");
            return 0;
        }

        final int keyAction = keyDown ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
        RemoteControlServer.pendingEvents[0] = this.server.createKeyEvent(keyAction, keyCode, metaState, 0);

        return eventNum;
    }

    /**
     * Compares this packet's pointer count with lastMotionEvent. More pointers give
     * ACTION_POINTER_DOWN, with the position of the first new id in bits 8 and up. Fewer pointers
     * write an ACTION_POINTER_UP into slot 0 and set pointerStateChanged. An equal count gives
     * ACTION_MOVE. For example, going from ids {0} to {0,1} returns 5 | 0x100.
     */
    private int handlePointerChange(final int numPointers, final int action) {
        int localAction = action;

        if ((this.lastMotionEvent == null) || (this.lastMotionEvent.getPointerCount() < numPointers)) {
            // pointer down
            Log.d("HiSight-RemoteControl", "REMOTE_CTRL pointer down numPointers: " + numPointers);
            localAction = MotionEvent.ACTION_POINTER_DOWN;
            final int len = numPointers;

            for (int i = 0; i < len; ++i) {
                // The first pointer whose id is absent from the previous event is the one that
                // went down. Its array position is shifted into the action's index bits. If none
                // is found, the index bits stay 0.
                if ((this.lastMotionEvent == null) || (this.lastMotionEvent.findPointerIndex(
                        this.pointerProperties[i].id) == -1)) {
                    localAction |= (i << RemoteControlServer.AvDefs.OFFSET_8);
                    break;
                }
            }
        } else if (this.lastMotionEvent.getPointerCount() > numPointers) {
            // pointer up
            Log.d("HiSight-RemoteControl", "REMOTE_CTRL pointer up numPointers: " + numPointers);
            int pointerUpAction = MotionEvent.ACTION_POINTER_UP;

            final int pointCount = this.lastMotionEvent.getPointerCount();
            // Lists the previous event's ids and removes every id still present in this packet;
            // what remains are the lifted pointers. The Integer cast makes remove drop a value
            // rather than an index.
            final ArrayList<Integer> freeIdList = new ArrayList<Integer>(pointCount);
            for (int idx = 0; idx < pointCount; ++idx) {
                freeIdList.add(this.lastMotionEvent.getPointerId(idx));
            }

            final int length = numPointers;
            for (int i = 0; i < length; ++i) {
                freeIdList.remove((Integer)this.pointerProperties[i].id);
            }

            // When the difference is not exactly one id, multi-touch is switched off, and the
            // first remaining id still picks the pointer-up index.
            if (freeIdList.size() != 1) {
                this.multiTouch = false;
            }
            pointerUpAction |= (this.lastMotionEvent.findPointerIndex(freeIdList.get(0))
                    << RemoteControlServer.AvDefs.OFFSET_8);

            // Built from the synced arrays with the previous event's count and times, so the
            // lifted pointer keeps its last position. For example, going from ids {0,1} to {1}
            // gives action 6 with index 0. lastMotionEvent is not replaced by this event.
            RemoteControlServer.pendingEvents[0] = this.buildMotionEvent(pointerUpAction,
                    this.lastMotionEvent.getPointerCount(), InputDevice.SOURCE_TOUCHSCREEN,
                    this.lastMotionEvent.getDownTime(), this.lastMotionEvent.getEventTime(), true, 1, 0);

            // With one pointer left, multi-touch ends and the caller's raw action is kept.
            // Otherwise ACTION_MOVE is returned as the action for the event that follows.
            if (numPointers == 1) {
                this.multiTouch = false;
            } else {
                localAction = MotionEvent.ACTION_MOVE;
            }

            this.pointerStateChanged = true;
        } else {
            // pointer move
            localAction = MotionEvent.ACTION_MOVE;
        }

        return localAction;
    }

    /**
     * Each pointer record is 5 bytes starting at +4: an id byte, a 16-bit x and a 16-bit y. The
     * working arrays are first copied to the synced arrays, then every record goes through
     * doTranslateCoord. Any rejected point returns false with the slots partly filled. The times
     * are updated only when a 4-byte remote timestamp follows the records. The method returns true
     * whether or not a timestamp is present.
     */
    private boolean isMultiPointsInjectValid(final byte[] rawData, final int index, final int numPointers,
            final int action) {
        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "isMultiPointsInjectValid in, index: " + index
                + ", numPointers: " + numPointers);
        int offset = 0;

        this.syncPointerArrays();
        for (int i = 0; i < numPointers; ++i) {
            // The id is a signed byte, so raw values 128 to 255 become negative pointer ids.
            final byte id = rawData[index + RemoteControlServer.INDEX_4 + (i * 5)];
            offset = index + RemoteControlServer.INDEX_5 + (i * 5);
            final int msb1 = (rawData[offset]) & RemoteControlServer.INT_255;
            final int lsb1 = (rawData[offset + RemoteControlServer.INDEX_1]) & RemoteControlServer.INT_255;
            offset = index + RemoteControlServer.INDEX_7 + (i * 5);

            final int msb2 = (rawData[offset]) & RemoteControlServer.INT_255;
            final int lsb2 = (rawData[offset + RemoteControlServer.INDEX_1]) & RemoteControlServer.INT_255;
            final int pozX = (msb1 << RemoteControlServer.OFFSET_8) | lsb1;
            final int pozY = (msb2 << RemoteControlServer.OFFSET_8) | lsb2;
            RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                    "i: " + i + ", pozX: " + pozX + ", pozY: " + pozY + ", remoteWidth: " + this.server.remoteWidth
                            + ", remoteHeight: " + this.server.remoteHeight + ",pointId: " + id);

            if (!doTranslateCoord(pozX / (float)this.server.remoteWidth, pozY / (float)this.server.remoteHeight, id,
                    MotionEvent.TOOL_TYPE_FINGER)) {
                RemoteControlServer.sLog.debug("HiSight-RemoteControl", "isMultiPointsInjectValid, check invalid.");
                return false;
            }
        }

        // the remote timestamp follows the pointer records
        final int expectLen = (numPointers * 5) + 4;
        // For two pointers the records occupy +4 to +13, expectLen is 14, and the timestamp is
        // read from index+14 to index+17. Both the array length and the declared body length must
        // cover it.
        if ((rawData.length >= (index + 4 + expectLen)) && (this.bodyLength >= expectLen)) {
            final byte[] tmpByteArray = new byte[RemoteControlServer.AvDefs.BYTE_LENGTH_4];
            final int tmpIndex = index + 4 + expectLen - 4;

            System.arraycopy(rawData, tmpIndex, tmpByteArray, 0, RemoteControlServer.AvDefs.BYTE_LENGTH_4);
            final long remoteTimeStamp = Utils.byteArrayToInt(tmpByteArray);
            final long localTimeStamp = SystemClock.uptimeMillis();

            switch (action & RemoteControlServer.AvDefs.INT_255) {
                case MotionEvent.ACTION_DOWN: {
                    this.eventTime = localTimeStamp;
                    this.downTime = this.eventTime;
                    this.lastRemoteTime = remoteTimeStamp;
                    RemoteControlServer.sLog.i("HiSight-RemoteControl",
                            "down event time " + this.downTime + ",last event time " + this.lastRemoteTime);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE: {
                    // For example, a down at local time 10000 with remote time 500000, followed by
                    // a move with remote time 500040, gives eventTime 10040. An interval of 0 or
                    // less, or a remote timestamp of 0 or less, falls back to the current uptime.
                    // A result more than 5000 ms ahead of local time is logged but still used.
                    final long interval = remoteTimeStamp - this.lastRemoteTime;
                    if ((interval > 0) && (remoteTimeStamp > 0)) {
                        this.eventTime = this.downTime + interval;
                    } else {
                        this.eventTime = localTimeStamp;
                    }
                    if ((this.eventTime - localTimeStamp) > 5000L) {
                        RemoteControlServer.sLog.e("HiSight-RemoteControl",
                                "The time difference exceeds the threshold,down event " + this.downTime + ",event time "
                                        + this.eventTime + ",current local time " + localTimeStamp + ",remote time "
                                        + remoteTimeStamp + ",last remote time " + this.lastRemoteTime);
                    }
                    break;
                }
                default: {
                    RemoteControlServer.sLog.e("HiSight-RemoteControl",
                            "invalid motion event " + (action & RemoteControlServer.AvDefs.INT_255));
                    break;
                }
            }
        }

        // Cleared only after every pointer is translated, so clamping applies to all pointers of
        // an up or move packet.
        this.pointerActive = false;
        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "isMultiPointsInjectValid out.");
        return true;
    }

    /**
     * Byte +3 is the pointer count, which must be 0 to 50 with the last record fully inside the
     * array. The points are validated and translated, then one touchscreen event is built with the
     * stored down and event times. It goes to slot 0, or to slot 1 after a synthesised pointer-up,
     * and becomes lastMotionEvent. Returns 1 or 2, or 0 when the packet is rejected.
     */
    private int createTouchEvents(final byte[] rawData, final int index, final int rawAction) {
        int curActionIndex = 0;
        int action = rawAction;
        int eventNum = 0;

        if ((index >= 0) && ((index + 3) < rawData.length)) {
            curActionIndex = rawData[index + RemoteControlServer.INDEX_3];
            this.pointerIndex = 0;

            if ((this.server.remoteHeight == 0) || (this.server.screenWidth == 0) || (this.server.remoteWidth == 0)
                    || (this.server.screenHeight == 0)) {
                Log.w("HiSight-RemoteControl", "screen size is wrong");
                return eventNum;
            }

            if ((curActionIndex >= 0) && (curActionIndex <= 50)) {
                // The last record's final y byte sits at index + 8 + (n - 1) * 5. For example, n =
                // 2 needs index+13 inside the array. A count above 127 reads as negative and fails
                // the range check.
                if (rawData.length <= (index + RemoteControlServer.INDEX_7 + RemoteControlServer.INDEX_1
                        + ((curActionIndex - 1) * 5))) {
                    RemoteControlServer.sLog.w("HiSight-RemoteControl",
                            "createTouchEvents numPointers overflow, not expect go in, numPointers:" + curActionIndex);
                    return eventNum;
                }
            } else {
                RemoteControlServer.sLog.w("HiSight-RemoteControl",
                        "createTouchEvents numPointers overflow, not expect go in, numPointers:" + curActionIndex);
                return eventNum;
            }

            if (!this.isMultiPointsInjectValid(rawData, index, curActionIndex, action)) {
                Log.w("HiSight-RemoteControl", "parseTouchEvents, points not valid.");
                return eventNum;
            }

            // Multi-touch is switched on only by a count above 1. It stays on until
            // handlePointerChange clears it.
            if (!this.multiTouch && (curActionIndex > 1)) {
                this.multiTouch = true;
            }

            RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                    "createTouchEvents, isMultiTouch: " + this.multiTouch + ", action: " + action);

            int curPointerIndex = 0;

            if (this.multiTouch) {
                this.pointerStateChanged = false;
                action = this.handlePointerChange(curActionIndex, action);
                if (this.pointerStateChanged) {
                    // More events exist
                    curPointerIndex = 1;
                }
            }

            // A zero count has already gone through timestamp handling and, in multi-touch,
            // through handlePointerChange, which may have filled slot 0, before the method returns
            // 0 here.
            if (curActionIndex == 0) {
                Log.w("HiSight-RemoteControl", "numPointers is zero");
                return eventNum;
            }

            RemoteControlServer.pendingEvents[curPointerIndex] = this.buildMotionEvent(action, curActionIndex,
                    InputDevice.SOURCE_TOUCHSCREEN, this.downTime, this.eventTime, false, 1, 0);
            // The instanceof test also rejects null, so lastMotionEvent is replaced only by an
            // event that was actually built.
            if (RemoteControlServer.pendingEvents[curPointerIndex] instanceof MotionEvent) {
                this.lastMotionEvent = (MotionEvent)RemoteControlServer.pendingEvents[curPointerIndex];
            }

            eventNum = curPointerIndex + 1;
        } else {
            Log.w("HiSight-RemoteControl", "createTouchEvents overflow, not expect go in");
        }

        return eventNum;
    }

    /**
     * Stores one pointer in working slot pointerIndex and advances the index only on success, so
     * callers reset pointerIndex to 0 before each packet. Input must be normalised to the range 0
     * to 1, apart from the virtual-display exception. Display mode 3 uses the secondary
     * translation, any other mode the primary one, and a PC normal display overrides the result.
     * The result is checked again, then scaled to pixels with pressure 0.8. For example, x 0.25 on
     * a 1080-wide screen becomes 270.
     */
    private boolean doTranslateCoord(final float codX, final float codY, final int pointId, final int toolType) {
        boolean retFlag = true;
        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "doTranslateCoord in");

        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "curPointerIndex: " + this.pointerIndex);

        if ((this.pointerIndex >= this.pointerProperties.length) || (this.pointerIndex >= this.pointerCoords.length)
                || (this.pointerIndex < 0)) {
            RemoteControlServer.sLog.debug("HiSight-RemoteControl", "doTranslateCoord, curPointerIndex not valid.");
            retFlag = false;
        } else if (((codX >= 0.0f) && (codX <= 1.0f) && (codY >= 0.0f) && (codY <= 1.0f))
                || ((this.server.virtualDisplayMode == 1)
                        && !this.server.isPcSmartDisplay())) {
            // 点的坐标合法
            this.pointerProperties[this.pointerIndex].clear();
            this.pointerProperties[this.pointerIndex].id = pointId;
            this.pointerProperties[this.pointerIndex].toolType = toolType;
            this.pointerCoords[this.pointerIndex].clear();

            TouchPoint point;
            if (this.server.displayMode == 3) {
                point = this.translateCoordForSecondaryScreen(codX, codY);
            } else {
                point = this.translateCoordForPrimaryScreen(codX, codY);
            }
            float x = point.getX();
            float y = point.getY();
            if (this.server.isPcNormalDisplay()) {
                x = (this.server.remoteWidth * codX) / this.server.screenWidth;
                y = (this.server.remoteHeight * codY) / this.server.screenHeight;
            }

            if (((x >= 0.0f) && (x <= 1.0f) && (y >= 0.0f) && (y <= 1.0f))
                    || ((this.server.virtualDisplayMode == 1)
                            && !this.server.isPcSmartDisplay())) {
                // Modify the received coordinates to the screen coordinates
                RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                        "screenWidth: " + this.server.screenWidth + ", screenHeight: " + this.server.screenHeight);
                this.pointerCoords[this.pointerIndex].setAxisValue(MotionEvent.AXIS_X, x * this.server.screenWidth);
                this.pointerCoords[this.pointerIndex].setAxisValue(MotionEvent.AXIS_Y, y * this.server.screenHeight);
                this.pointerCoords[this.pointerIndex].setAxisValue(MotionEvent.AXIS_PRESSURE, 0.8f); // input_strength
                // Set the pressure value
                this.pointerIndex++;
                RemoteControlServer.sLog.debug("HiSight-RemoteControl", "doTranslateCoord out");
            } else {
                // 点的坐标不合法
                Log.w("HiSight-RemoteControl",
                        "doTranslateCoord, translante after, bad coords codx:" + x + " cody:" + y);
                retFlag = false;
            }
        } else {
            RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                    "doTranslateCoord, translante before, bad codx:" + codX + " cody:" + codY);
            retFlag = false;
        }
        return retFlag;
    }

    /**
     * With rotation 1 and device type 5 whose subtype is not 51, the point is scaled to remote
     * pixels, moved down 256 pixels, and normalised by the screen size. Other rotated devices keep
     * x and compress y into the band from 256 pixels to the screen height. For example, codY 0.5
     * on a 1280-high screen gives 768 pixels, which is 0.6. Unrotated points are scaled by remote
     * size over screen size.
     */
    private TouchPoint translateCoordForSecondaryScreen(final float codX, final float codY) {
        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "translanteCoordinateForSecondaryScreen in");

        final TouchPoint point = new TouchPoint(this);
        float x;
        float y;

        if (this.server.rotation == 1) {
            // 处理旋转的情况
            if ((this.server.mDeviceType == 5)
                    && (this.server.mDeviceSubtype != 51)) {
                x = codX * this.server.remoteWidth;
                y = (codY * this.server.remoteHeight) + 256.0f;
                RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                        "pc device after transformation, coordx: " + x + ", coordy: " + y);

                x = x / this.server.screenWidth;
                y = y / this.server.screenHeight;
                point.setX(x);
                point.setY(y);
            } else {
                // 处理旋转的情况
                x = codX;
                y = ((this.server.screenHeight - 256) * codY)
                        + 256.0f;
                RemoteControlServer.sLog.debug("HiSight-RemoteControl",
                        "other device after transformation, coordx: " + x + ", coordy: " + y);
                y = y / this.server.screenHeight;
                point.setX(x);
                point.setY(y);
            }
        } else {
            // 坐标映射到发送端
            x = (codX * this.server.remoteWidth) / this.server.screenWidth;
            y = (codY * this.server.remoteHeight) / this.server.screenHeight;
            point.setX(x);
            point.setY(y);
        }

        RemoteControlServer.sLog.debug("HiSight-RemoteControl", "translanteCoordinateForSecondaryScreen out");

        return point;
    }

    /**
     * Except on a PC smart display, an aspect-ratio mismatch stretches one axis around the centre:
     * x becomes 0.5 + (codX - 0.5) * remoteRatio / screenRatio, and y uses the inverse ratio. For
     * example, screenRatio 0.5, remoteRatio 1.0 and codX 0.75 give x 1.0. Values outside 0 to 1 go
     * to clampCoordinate. If either becomes -1, both are set to -1, which makes doTranslateCoord
     * reject the point.
     */
    private TouchPoint translateCoordForPrimaryScreen(final float codX, final float codY) {
        TouchPoint point;
        float x = codX;
        float y = codY;

        point = new TouchPoint(this);

        if (!this.server.isPcSmartDisplay()) {
            if (this.server.screenRatio < this.server.remoteRatio) {
                if (this.server.remoteRatio == 0) {
                    Log.e("HiSight-RemoteControl", "REMOTE_CTRL remoteAspectRatio is zero");
                    point.setX(x);
                    point.setY(y);
                    return point;
                }
                // X轴要拉伸映射
                x = 0.5f * (((codX - 0.5f) / (this.server.screenRatio / (this.server.remoteRatio * 2.0f))) + 1.0f);

            } else if (this.server.screenRatio > this.server.remoteRatio) {
                if (this.server.screenRatio == 0) {
                    Log.e("HiSight-RemoteControl", "REMOTE_CTRL screenAspectRatio is zero");
                    point.setX(x);
                    point.setY(y);
                    return point;
                }
                // Y轴要拉伸映射
                y = 0.5f * (((codY - 0.5f) / (this.server.remoteRatio / (this.server.screenRatio * 2.0f))) + 1.0f);
            }
        }

        if (!((x >= 0) && (x <= 1))) {
            x = clampCoordinate(x);
        }
        if (!((y >= 0) && (y <= 1))) {
            y = clampCoordinate(y);
        }

        if ((x != -1) && (y != -1)) {
            point.setX(x);
            point.setY(y);
        } else {
            point.setX(-1);
            point.setY(-1);
        }

        return point;
    }

    /**
     * Returns -1, which means reject, unless the device type is 7 or 8 and pointerActive is set.
     * In that case it pins the value to the nearest edge: -0.02 becomes 0 and 1.03 becomes 1.
     */
    private float clampCoordinate(final float lastCoord) {
        float returnCoord = 0.0f;

        if (((this.server.mDeviceType != 7)
                && (this.server.mDeviceType != 8)) || !this.pointerActive) {
            Log.i("HiSight-RemoteControl", "wrong coordinate " + lastCoord);
            returnCoord = -1;
        } else {
            if (lastCoord < 0) {
                returnCoord = 0;
            } else {
                returnCoord = 1;
            }
        }

        return returnCoord;
    }

    /**
     * Copies the id, tool type, X, Y and pressure of all 50 slots; no other axis is carried over.
     * It must run before doTranslateCoord refills the working slots.
     */
    private void syncPointerArrays() {
        for (int i = 0; i < 50; ++i) {
            this.syncedPointerProperties[i].clear();
            this.syncedPointerProperties[i].id = this.pointerProperties[i].id;
            this.syncedPointerProperties[i].toolType = this.pointerProperties[i].toolType;
            this.syncedPointerCoords[i].clear();
            final float x = this.pointerCoords[i].getAxisValue(MotionEvent.AXIS_X);
            final float y = this.pointerCoords[i].getAxisValue(MotionEvent.AXIS_Y);
            final float p = this.pointerCoords[i].getAxisValue(MotionEvent.AXIS_PRESSURE);
            this.syncedPointerCoords[i].setAxisValue(MotionEvent.AXIS_X, x);
            this.syncedPointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, y);
            this.syncedPointerCoords[i].setAxisValue(MotionEvent.AXIS_PRESSURE, p);
        }
    }

    /**
     * Only on the default display. A key-down with code 747 is added when bit 0x100 goes from
     * clear to set, and a key-up when it goes from set to clear; action 0 and 1 are the KeyEvent
     * down and up values. For example, going from state 0 to 0x101 on a press writes the key-down
     * at slot 0 and returns 1.
     */
    private int addModifierEvent(int index, final int action, final int lastState, final int nowState) {
        if ((this.server.displayId == Display.DEFAULT_DISPLAY) && (((action == RemoteControlServer.INDEX_0)
                && ((lastState & 0x100) == 0)
                && ((nowState & 0x100) != 0))
                || ((action == RemoteControlServer.INDEX_1)
                        && ((lastState & 0x100) != 0)
                        && ((nowState & 0x100) == 0)))) {
            RemoteControlServer.pendingEvents[index] = this.server.createKeyEvent(action, 747, 0, 0);
            index++;
        }
        return index;
    }

    /**
     * True when any of the primary, secondary or tertiary button bits (1, 2, 4) is set. Bit 0x100
     * and higher bits are ignored.
     */
    private static boolean isPointerDown(final int buttonState) {
        return (buttonState & 7) != 0;
    }

    /**
     * True exactly when the down state flips in either direction; the expression is an exclusive
     * or of the two down states.
     */
    private boolean isPointerStateChanged(final int state, final int newState) {
        final boolean isDown = isPointerDown(state);
        final boolean pressed = isPointerDown(newState);
        return (!isDown && pressed) || (isDown && !pressed);
    }
}
