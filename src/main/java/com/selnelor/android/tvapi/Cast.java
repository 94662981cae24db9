package com.selnelor.android.tvapi;

import com.selnelor.android.tvapi.vo.cast.HiUnfDispCastAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencChnAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencStreamInfo;

/**
 * Abstract base returned by HitvManager.getCast; CastImpl extends it. Each call is one command of
 * the TV's hardware screen encoder.
 */
public abstract class Cast {
    public abstract int init(HiUnfDispCastAttrInfo attr, HiUnfVencChnAttrInfo chnAttr);

    public abstract HiUnfVencStreamInfo getStreamInfo();

    public abstract int close();

    public abstract int requestIdrFrame();

    public abstract int setAttr(HiUnfVencChnAttrInfo chnAttr);

    public abstract int pause();

    public abstract int resume();
}
