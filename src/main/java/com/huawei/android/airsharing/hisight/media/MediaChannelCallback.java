/*
 * Tracks whether the video and audio channels are open. As channels open and close, it attaches or
 * detaches each one on MediaManager's matching sender and reports both flags together through
 * updateChannelState. Both callbacks are synchronized, so an open and a close cannot interleave
 * and report a mixed pair. The flags are volatile so that reads made without the lock still see
 * the latest values.
 */
package com.huawei.android.airsharing.hisight.media;

import com.huawei.android.airsharing.hisight.channel.Channel;
import com.huawei.android.airsharing.hisight.channel.ChannelCallback;

final class MediaChannelCallback implements ChannelCallback {
    private MediaManager manager;
    private volatile boolean videoChannelOpen;
    private volatile boolean audioChannelOpen;

    MediaChannelCallback(MediaManager mediaManager) {
        manager = mediaManager;
        videoChannelOpen = false;
        audioChannelOpen = false;
    }

    @Override
    public final synchronized void onChannelOpened(Channel channel) {
        switch (channel.getRequest().getChannelType()) {
            case VIDEO:
                // The flag flips only when the sender exists. With a null sender the channel is
                // not attached, yet the unchanged state is still reported below.
                if (manager.vtpSender != null) {
                    manager.vtpSender.addChannel(channel);
                    videoChannelOpen = true;
                }
                manager.updateChannelState(videoChannelOpen, audioChannelOpen);
                break;
            case AUDIO:
                if (manager.audioVtpSender != null) {
                    manager.audioVtpSender.addChannel(channel);
                    audioChannelOpen = true;
                }
                manager.updateChannelState(videoChannelOpen, audioChannelOpen);
                break;
            default:
                // Channel types other than VIDEO and AUDIO are only logged and leave both flags
                // untouched.
                MediaManager.sLog.info("HiSight-M-MediaManager", "onChannelCreated type error " + channel);
                break;
        }
    }

    @Override
    public final synchronized void onChannelClosed(Channel channel) {
        switch (channel.getRequest().getChannelType()) {
            case VIDEO:
                if (manager.vtpSender != null) {
                    manager.vtpSender.removeChannel(channel);
                    videoChannelOpen = false;
                }
                // The report is sent on every close of a known type, even when neither flag
                // changed.
                manager.updateChannelState(videoChannelOpen, audioChannelOpen);
                break;
            case AUDIO:
                if (manager.audioVtpSender != null) {
                    manager.audioVtpSender.removeChannel(channel);
                    audioChannelOpen = false;
                }
                manager.updateChannelState(videoChannelOpen, audioChannelOpen);
                break;
            default:
                MediaManager.sLog.info("HiSight-M-MediaManager", "onChannelRemoved type error " + channel);
                break;
        }
    }
}
