package com.huawei.profile.client;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.huawei.profile.connection.BinderCallback;
import com.huawei.profile.connection.ProfileCallback;
import com.huawei.profile.connection.RemoteServiceManager;
import com.huawei.profile.profile.ProfileState;
import com.huawei.profile.service.IProfileServiceCall;
import com.huawei.profile.service.ProfileServiceCallStub;

import java.lang.reflect.Proxy;

/**
 * A connection to the device-profile service. Its calls go through a proxy that disconnects the
 * client when the service has died.
 */
public class ProfileClient implements BinderCallback {
    protected final Context context;

    private final RemoteServiceManager serviceManager;

    private volatile IProfileServiceCall service;

    private ProfileCallback profileCallback;

    public ProfileClient(Context context) {
        this.context = context;
        this.serviceManager = new RemoteServiceManager(context);
    }

    /**
     * Binds the service; state turns true once it can be called and false when it is lost.
     */
    public boolean connect(ProfileState state) {
        profileCallback = new ProfileConnectionListener(state);
        return serviceManager.bind(this);
    }

    public void disconnect() {
        serviceManager.close();
        onDisconnect();
    }

    /**
     * Null while not connected.
     */
    protected IProfileServiceCall getService() {
        return service;
    }

    @Override
    public void onBinderReady(IBinder binder) {
        IProfileServiceCall remote = ProfileServiceCallStub.asInterface(binder);
        if (remote == null) {
            Log.e("ProfileClient", "profile service gave no binder");
            return;
        }
        service = (IProfileServiceCall) Proxy.newProxyInstance(IProfileServiceCall.class.getClassLoader(),
            new Class<?>[] {IProfileServiceCall.class}, new ServiceInvocationHandler(this, remote));
        if (profileCallback != null) {
            profileCallback.onConnected();
        }
    }

    @Override
    public void onDisconnect() {
        service = null;
        if (profileCallback != null) {
            profileCallback.onDisconnect();
        }
    }
}
