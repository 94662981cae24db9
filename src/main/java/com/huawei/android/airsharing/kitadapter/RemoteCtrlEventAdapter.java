/*
 * Adapts a client-supplied remote control event processor to the service-side stub, forwarding
 * every process call to the wrapped processor.
 */
package com.huawei.android.airsharing.kitadapter;

import android.os.RemoteException;

import com.huawei.airsharing.api.IRemoteCtrlEventProcessor;
import com.huawei.android.airsharing.api.RemoteCtrlEventProcessorStub;

public final class RemoteCtrlEventAdapter extends RemoteCtrlEventProcessorStub {
    private IRemoteCtrlEventProcessor processor;

    public RemoteCtrlEventAdapter(IRemoteCtrlEventProcessor ircep) {
        this.processor = ircep;
    }

    @Override
    public final int process(int ctrlEventType, int ctrlEventData, byte[] ctrlDataBuffer) throws RemoteException {
        // With no processor the call returns -1 at once and nothing is forwarded.
        if (this.processor == null) {
            return -1;
        }
        return this.processor.process(ctrlEventType, ctrlEventData, ctrlDataBuffer);
    }
}
