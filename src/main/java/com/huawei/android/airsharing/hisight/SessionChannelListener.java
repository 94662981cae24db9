/*
 * Receives channel events for a HiSightSession and forwards each one to the callback stored on the
 * channel's request. It tracks open media channels in the session's mTerminateFlag, setting bit 1
 * for video and bit 2 for audio on open and clearing them on close. Channel failures and errors
 * become session messages: 14 when connected, on error, or for an unidentifiable close, and
 * message 4 with 1005 while connecting.
 */
package com.huawei.android.airsharing.hisight;

import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;
import com.huawei.android.airsharing.hisight.channel.ChannelType;
import com.huawei.android.airsharing.hisight.channel.Request;

final class SessionChannelListener implements ChannelCallback {
    private HiSightSession mSession;

    SessionChannelListener(HiSightSession session) {
        mSession = session;
    }

    @Override
    public void onChannelOpened(Channel channel) {
        // These checks guard the forwarding call at the end. A channel without a request or
        // callback is dropped, leaving the flag bits unchanged.
        if (channel == null || channel.getRequest() == null
            || channel.getRequest().getCallback() == null) {
            HiSightSession.sLog.e("HiSight-HiSightSession", "onChannelCreated null check fail"
                + channel);
            return;
        }

        // bit 1 marks an open video channel
        if (channel.getRequest().getChannelType() == ChannelType.VIDEO) {
            mSession.mTerminateFlag |= 1;
        }

        // bit 2 marks an open audio channel
        if (channel.getRequest().getChannelType() == ChannelType.AUDIO) {
            mSession.mTerminateFlag |= 2;
        }

        HiSightSession.sLog.i("HiSight-HiSightSession", "session onChannelCreated " + channel);

        channel.getRequest().getCallback().onChannelOpened(channel);
    }

    @Override
    public void onConnectionFailed(Request req, int reason) {
        HiSightSession.sLog.e("HiSight-HiSightSession", req.getChannelType()
            + " onChannelOpenFailed " + req);

        req.getCallback().onConnectionFailed(req, reason);

        // The connected case comes first: any failed channel there sends 14 whatever its type. The
        // channel type is checked only while the session is in ConnectingState.
        if (mSession.isConnected()) {
            mSession.sendMessage(14);
        } else if (mSession.getCurrentState() instanceof ConnectingState) {
            switch (req.getChannelType()) {
                case VIDEO:
                case AUDIO:
                case CONTROL:
                    mSession.sendMessage(4, 1005);
                    break;
                // A failed RTCP channel during connecting is only logged and sends no message,
                // unlike video, audio or control.
                case RTCP:
                    HiSightSession.sLog.e("HiSight-HiSightSession", "RTCP onChannelOpenFailed " + req);
                    break;
                default:
                    HiSightSession.sLog.i("HiSight-HiSightSession", "onChannelOpenFailed error");
                    break;
            }
        }
    }

    @Override
    public void onChannelClosed(Channel channel) {
        // A closed channel with no request cannot be matched to a flag bit, so 14 is sent at once.
        if (channel == null || channel.getRequest() == null) {
            HiSightSession.sLog.i("HiSight-HiSightSession", "onChannelRemoved null check fail"
                + channel);
            mSession.sendMessage(14);
            return;
        }

        HiSightSession.sLog.e("HiSight-HiSightSession", channel.getRequest().getChannelType()
            + " onChannelRemoved.");

        if (channel.getRequest().getCallback() != null) {
            channel.getRequest().getCallback().onChannelClosed(channel);
        }

        if (channel.getRequest().getChannelType() == ChannelType.VIDEO) {
            // Clearing with the complement keeps the other bit. For example, flag 3 with its video
            // channel closed becomes 2.
            mSession.mTerminateFlag &= ~1;
        }

        if (channel.getRequest().getChannelType() == ChannelType.AUDIO) {
            mSession.mTerminateFlag &= ~2;
        }
    }

    @Override
    public void onMessage(Channel channel, String error) {
        HiSightSession.sLog.e("HiSight-HiSightSession", "onChannelError" + channel
            + ", error code" + error);
        // Any channel error sends 14, whatever the session state.
        mSession.sendMessage(14);
    }
}
