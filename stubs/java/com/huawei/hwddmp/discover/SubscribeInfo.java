package com.huawei.hwddmp.discover;

/**
 * Stand-in for the vendor nearby SDK's subscription: which capability to look for, over which
 * medium, under which id. Mode, account, wake-up and frequency change nothing here and are not kept.
 */
public class SubscribeInfo {
    private int subscribeId;

    private ExchangeMedium exchangeMedium;

    private Capability capability;

    public int getSubscribeId() {
        return subscribeId;
    }

    public ExchangeMedium getExchangeMedium() {
        return exchangeMedium;
    }

    public Capability getCapability() {
        return capability;
    }

    /**
     * Chained builder of a subscription.
     */
    public static class Builder {
        private final SubscribeInfo info = new SubscribeInfo();

        public Builder setSubscribeId(int subscribeId) {
            info.subscribeId = subscribeId;
            return this;
        }

        public Builder setDiscoverMode(DiscoverMode mode) {
            return this;
        }

        public Builder isSameAccount(boolean sameAccount) {
            return this;
        }

        public Builder isWakeRemote(boolean wakeRemote) {
            return this;
        }

        public Builder setExchangeMedium(ExchangeMedium medium) {
            info.exchangeMedium = medium;
            return this;
        }

        public Builder setExchangeFreq(ExchangeFreq freq) {
            return this;
        }

        public Builder setCapability(Capability capability) {
            info.capability = capability;
            return this;
        }

        public SubscribeInfo build() {
            return info;
        }
    }
}
