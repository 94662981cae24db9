package com.selnelor.android.tvapi;

public final class CastAccessor {
    /**
     * Set only by the constructor, so static getCast needs an instance constructed first.
     */
    private static HitvManager hitvManager = null;

    public CastAccessor() {
        hitvManager = HitvManager.getInstance();
    }

    public static Cast getCast() {
        return hitvManager.getCast();
    }
}
