/*
 * Wraps hidden MotionEvent methods behind reflection: an instance holds one event object and sets
 * its action button, while a static helper builds a new event from full pointer data. Both paths
 * resolve their target Method once, cache it in static fields shared by every instance, and then
 * invoke it. Reflection failures are logged by exception type only and swallowed, so callers get a
 * no-op or a null result instead of an exception.
 */
package com.huawei.android.airsharing.reflect;

import android.view.MotionEvent;

import com.huawei.android.airsharing.looper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectMotionEvent {

    private static final Logger logger = Logger.getInstance();
    /**
     * Set lazily by either method; both assign the same MotionEvent class, so the order of calls
     * does not matter.
     */
    private static Class motionEventClass = null;
    private static Method obtainMethod = null;
    private static Method setActionButtonMethod = null;
    /**
     * Target of setActionButton; when null, that call only logs an error and does nothing else.
     */
    private Object motionEvent = null;

    public ReflectMotionEvent(Object motionEvent) {
        super();
        this.motionEvent = motionEvent;
    }

    public final void setActionButton(int actionButton) {
        logger.i("ReflectMotionEvent", "setActionButton in, button is " + actionButton);
        try {
            if (motionEventClass == null) {
                motionEventClass = MotionEvent.class;
            }
            if (motionEvent == null) {
                logger.e("ReflectMotionEvent", "mMotionEvent is null");
            } else {
                if (setActionButtonMethod == null) {
                    // Looked up only once; if the lookup throws, the field stays null and the next
                    // call retries. Integer.TYPE matches a primitive int parameter, not Integer.
                    setActionButtonMethod = motionEventClass.getDeclaredMethod("setActionButton",
                            new Class[] { Integer.TYPE });
                }
                // The int is autoboxed into the argument array and unboxed for the call; an
                // exception thrown by the target method itself arrives as
                // InvocationTargetException.
                setActionButtonMethod.invoke(motionEvent, new Object[] { actionButton });
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectMotionEvent", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectMotionEvent", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectMotionEvent", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectMotionEvent", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectMotionEvent", "SecurityException");
        }
    }

    /**
     * Returns the new event, or null when lookup or invocation fails. Each primitive argument is
     * boxed for the reflective call, and the parameter type list below must match the
     * fifteen-argument signature exactly and in this order.
     */
    public static MotionEvent obtain(long downTime, long eventTime, int action, int pointerCount,
            MotionEvent.PointerProperties[] pointerProperties, MotionEvent.PointerCoords[] pointerCoords,
            int metaState, int buttonState, float xPrecision, float yPrecision, int deviceId, int edgeFlags,
            int source, int flags, int policyFlags) {
        logger.i("ReflectMotionEvent", "obtain in");
        MotionEvent result = null;
        Object ret = null;
        try {
            if (motionEventClass == null) {
                motionEventClass = MotionEvent.class;
            }
            if (obtainMethod == null) {
                obtainMethod = motionEventClass.getDeclaredMethod("obtain", new Class[] { Long.TYPE, Long.TYPE,
                        Integer.TYPE, Integer.TYPE, MotionEvent.PointerProperties[].class, MotionEvent.PointerCoords[].class,
                        Integer.TYPE, Integer.TYPE, Float.TYPE, Float.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE,
                        Integer.TYPE, Integer.TYPE
                        });
            }
            // edge flags are passed through as given by the caller
            ret = obtainMethod.invoke(null, new Object[] { downTime, eventTime,
                    action, pointerCount, pointerProperties, pointerCoords, metaState,
                    buttonState, xPrecision, yPrecision, deviceId, edgeFlags, source, flags, policyFlags
                    });
            // instanceof is false for null, so a null return also leaves result null.
            if (ret instanceof MotionEvent) {
                result = (MotionEvent) ret;
            }
        } catch (IllegalArgumentException e) {
            logger.e("ReflectMotionEvent", "IllegalArgumentException");
        } catch (NoSuchMethodException e) {
            logger.e("ReflectMotionEvent", "NoSuchMethodException");
        } catch (IllegalAccessException e) {
            logger.e("ReflectMotionEvent", "IllegalAccessException");
        } catch (InvocationTargetException e) {
            logger.e("ReflectMotionEvent", "InvocationTargetException");
        } catch (SecurityException e) {
            logger.e("ReflectMotionEvent", "SecurityException");
        }
        return result;
    }
}
