package com.huawei.profile.client;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.profile.service.IProfileServiceCall;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * invocation handler for profile client 
 */
final class ServiceInvocationHandler implements InvocationHandler {

    private ProfileClient client;
    private IProfileServiceCall service;

    /**
     * Initialize profile service invocation handler.
     *
     * @param client the client this service associated to
     * @param service profile service
     */
    ServiceInvocationHandler(ProfileClient client, IProfileServiceCall service) {
        this.client = client;
        this.service = service;
    }

    /**
     * the method to handle service call from profile client
     * @param proxy proxy object
     * @param method called method
     * @param args parameters of the method
     * @return result of the method
     * @throws Throwable other un-catched exceptions
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        try {
            // Every proxied call goes to the service; exceptions thrown there arrive wrapped in
            // InvocationTargetException.
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A dead object means the remote binder is gone, so the client disconnects before the
            // error propagates.
            if (cause instanceof DeadObjectException) {
                Log.e("ProfileClient", "receive a dead object exception");
                client.disconnect();
            }
            // Runtime failures reach callers as a plain RemoteException; the original cause is not
            // attached.
            if (cause instanceof RuntimeException) {
                throw new RemoteException("Unknown error with Unexpected runtimeException");
            }
            // Other causes, including DeadObjectException, are rethrown unwrapped.
            throw cause;
        }
    }

}
