/*
 * Base for result callbacks passed across the decision service binder. An instance can hold a
 * delegate, and DecisionClient's wrapper forwards results to it until clearDelegate detaches it on
 * timeout.
 */
package com.huawei.decision;

import android.os.RemoteException;
import android.util.Log;

import com.huawei.dis.aidl.DecisionCallbackStub;

import java.util.Map;

public abstract class DisCallback
  extends DecisionCallbackStub
{
  protected DisCallback delegate;
  
  public static void logTimeout()
  {
    Log.e("DisCallback", "onTimeout");
  }
  
  @Override
  public abstract void onResult(Map result)
    throws RemoteException;
  
  public final DisCallback setDelegate(DisCallback delegate)
  {
    this.delegate = delegate;
    return this;
  }
  
  public final DisCallback clearDelegate()
  {
    this.delegate = null;
    return this;
  }
}
