/*
 * Callback invoked once the decision service binder is available.
 */
package com.huawei.decision;

public abstract interface DecisionListener
{
  public abstract void onConnected();
}
