package com.selnelor.android.tvapi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * Delivers native events on the looper HitvManager picked. msg.what is also the key into
 * mListnerMap.
 */
final class EventHandler extends Handler
{
    private HitvManager manager;

    public EventHandler(HitvManager manager, Looper looper)
    {
        super(looper);
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // registered listeners are looked up, but none of them is notified here
        List list = (List) this.manager.mListnerMap.get(msg.what);
        if (null != list)
        {
            int i = 0;
            while (i < list.size())
            {
                list.get(i);
                int type = msg.what;
                int value1 = msg.arg1;
                int value2 = msg.arg2;
                Object object = msg.obj;
                i++;
            }
        }
    }
}
