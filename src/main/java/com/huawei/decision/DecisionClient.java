/*
 * Client that binds to a remote decision service in the com.huawei.recsys package and forwards
 * events to it, with an optional per-call timeout. connect starts the bind, and the anonymous
 * ServiceConnection later stores the binder in service and notifies the DecisionListener;
 * executeEvent returns false until that has happened. bound and service are shared between that
 * connection callback, connect and disconnect (which serialize on lock), and executeEvent.
 * executeEvent wraps each DisCallback so that its pendingCallbacks entry, keyed by the callback's
 * toString, is cleared either by the result or by a timeout posted to the main-thread Handler.
 */
package com.huawei.decision;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import com.huawei.dis.aidl.DecisionServiceStub;
import com.huawei.dis.aidl.IDecisionService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DecisionClient
{
  private String callerPackage;
  private Context context;
  DecisionListener listener;
  volatile boolean bound;
  /**
   * Callbacks awaiting a result under a timeout, keyed by callback.toString().
   */
  ConcurrentHashMap<String, DisCallback> pendingCallbacks;
  volatile IDecisionService service;
  private final Object lock = new Object();
  private Handler handler = null;
  private ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Log.i("DecisionClient", "connected.");
      DecisionClient.this.bound = true;
      // Setting service here is what lets executeEvent proceed.
      DecisionClient.this.service = DecisionServiceStub.asInterface(binder);
      if (DecisionClient.this.listener != null) {
        DecisionClient.this.listener.onConnected();
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The listener is not told of a disconnect; callers see it only as executeEvent returning
      // false.
      DecisionClient.this.service = null;
      DecisionClient.this.bound = false;
      Log.i("DecisionClient", "disconnect.");
    }
  };
  
  public DecisionClient(Context context)
  {
    // With a null context the client stays inert: connect and disconnect return false and no
    // Handler is created.
    this.pendingCallbacks = new ConcurrentHashMap<String, DisCallback>();
    
    if (context == null) {
      Log.w("DecisionClient", "context is null in construct method");
    }
    else {
      this.context = context;
      this.callerPackage = context.getPackageName();
      this.handler = new Handler(context.getMainLooper());
      Log.i("DecisionClient", "version is 1.0.0");
    }
  }
  
  public final boolean connect(DecisionListener listener)
  {
    boolean result = false;
    
    logCall("connect");
    // An existing service counts as failure, so connect returns false once connected. While a bind
    // is pending (bound true, service null), it returns true without rebinding.
    if ((this.context == null) || (this.service != null))
    {
      Log.w("DecisionClient", "context is null or disApi is not null");
    }
    else {
      synchronized (this.lock)
      {
        if (this.bound)
        {
          Log.w("DecisionClient", "DIS service has been bound, no need to rebind");
          result = this.bound;
        }
        else
        {
          this.listener = listener;
          Intent intent = new Intent();
          intent.setPackage("com.huawei.recsys");
          intent.setAction("com.huawei.recsys.decision.action.BIND_DECISION_SERVICE");
          
          intent.setComponent(new ComponentName("com.huawei.recsys", "com.huawei.common.service.Decision"));
          try
          {
            // bound records whether the bind request was accepted and is set before
            // onServiceConnected runs; a SecurityException leaves it false.
            this.bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            Log.i("DecisionClient", "ret = " + this.bound);
          }
          catch (SecurityException e)
          {
            Log.e("DecisionClient", "SecurityException in bindService");
          }
          result = this.bound;
        }
      }
    }
    
    return result;
  }
  
  public final boolean disconnect()
  {
    boolean result = false;
    
    logCall("disconnect");
    if (this.context == null)
    {
      Log.w("DecisionClient", "context is null");
    }
    else {
      synchronized (this.lock)
      {
        if (!this.bound)
        {
          Log.w("DecisionClient", "Dis service is not connecting with current process in disconnect");
        }
        else
        {
          try
          {
            // On IllegalArgumentException, bound and service are left as they were and false is
            // returned.
            this.context.unbindService(this.connection);
            this.bound = false;
            this.service = null;
          }
          catch (IllegalArgumentException e)
          {
            Log.e("DecisionClient", "IllegalArgumentException in disconnect");
            return false;
          }
          result = true;
        }
      }
    }
    
    return result;
  }
  
  public final boolean executeEvent(String category, final String id, Map params, DisCallback callback, long timeout)
  {
    logCall("executeEvent");
    
    if (this.service == null) {
      return false;
    }
    final String key = callback != null ? callback.toString() : null;
    // Only callbacks registered under a timeout are in pendingCallbacks, so the duplicate check
    // applies just to those.
    if ((key != null) && (this.pendingCallbacks.get(key) != null))
    {
      Log.e("DecisionClient", "The same event in calllist " + category);
      return false;
    }
    final DisCallback wrapper = new DisCallback()
    {
      @Override
      public final void onResult(Map result)
        throws RemoteException
      {
        if (key != null) {
          DecisionClient.this.pendingCallbacks.remove(key);
        }
        if (this.delegate != null) {
          this.delegate.onResult(result);
        }
      }
    };
    wrapper.setDelegate(callback);
    
    ArrayMap request = new ArrayMap();
    if (params != null) {
      request.putAll(params);
    }
    
    // id is written after params, so it overrides any "id" key in them, and a null id becomes "".
    // category is added only when it is non-null and differs from id.
    request.put("id", id != null ? id : "");
    if ((category != null) && (!category.equals(id))) {
      request.put("category", category);
    }
    // A callback still pending after timeout ms is dropped, and a late result is not forwarded.
    if ((callback != null) && (timeout > 0L))
    {
      // Registration comes before the remote call, so a quick result finds and removes its entry
      // and the timeout then logs nothing.
      this.pendingCallbacks.put(key, callback);
      this.handler.postDelayed(new Runnable()
      {
        @Override
        public final void run()
        {
          wrapper.clearDelegate();
          if (DecisionClient.this.pendingCallbacks.remove(key) != null) {
            DisCallback.logTimeout();
          }
        }
      }, timeout);
    }
    try
    {
      // Any exception from the remote call, including RemoteException, makes the method return
      // false.
      this.service.execute(request, wrapper);
    }
    catch (Exception e)
    {
      Log.e("DecisionClient", "Exception in execute event");
      return false;
    }
    return true;
  }
  
  private void logCall(String method)
  {
    Log.d("DecisionClient", String.format(Locale.ENGLISH, "call %s, caller is %s", new Object[] { method, this.callerPackage }));
  }
}
