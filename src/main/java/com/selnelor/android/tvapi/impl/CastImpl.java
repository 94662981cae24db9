package com.selnelor.android.tvapi.impl;

import android.os.Parcel;

import com.selnelor.android.tvapi.Cast;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.util.LogUtils;
import com.selnelor.android.tvapi.vo.cast.HiUnfDispCastAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencChnAttrInfo;
import com.selnelor.android.tvapi.vo.cast.HiUnfVencStreamInfo;

/**
 * Singleton behind HitvManager.getCast. Each call sends one command Parcel and returns the first
 * int of the reply, not invoke's status.
 */
public class CastImpl extends Cast
{
    private static volatile CastImpl instance = null;

    private CastImpl()
    {
        HitvManager.getInstance().getNativeContext();
    }

    public static CastImpl getInstance()
    {
        if (null == instance)
        {
            synchronized (CastImpl.class)
            {
                if (null == instance)
                {
                    instance = new CastImpl();
                }
            }
        }
        LogUtils.debug("HiMW_CastImpl", "CastImpl  :" + instance);
        return instance;
    }

    /**
     * 0 maps to "successed" and any other value to "failed". For example, -1 gives ", execute
     * failed   ret = -1".
     */
    private static String describeResult(int ret)
    {
        return ", execute " + (ret == 0 ? "successed" : "failed") + "   ret = " + ret;
    }

    @Override
    public final int init(HiUnfDispCastAttrInfo attr, HiUnfVencChnAttrInfo chnAttr)
    {
        // Returns -1 without touching the native layer when either argument is null.
        if (attr == null || chnAttr == null)
        {
            LogUtils.error("HiMW_CastImpl", "hiCastInit dispCastAttrInfo or vencChnAttrInfo is null");
            return -1;
        }
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // Parcels are read in order, so the field order and the int-versus-long widths here must
        // match the receiver. The boolean travels as 1 or 0.
        request.writeInt(49153);
        request.writeInt(attr.getWidth());
        request.writeInt(attr.getHeight());
        request.writeInt(chnAttr.getEnVencType());
        request.writeInt(chnAttr.getEnCapLevel());
        request.writeInt(chnAttr.getEnVencProfile());
        request.writeInt(chnAttr.getWidth());
        request.writeInt(chnAttr.getHeight());
        request.writeInt(chnAttr.getSlcSplitEn() ? 1 : 0);
        request.writeInt(chnAttr.getTargetFrmRate());
        request.writeInt(chnAttr.getInputFrmRate());
        request.writeInt(chnAttr.getGop());
        request.writeInt(chnAttr.getMaxQp());
        request.writeInt(chnAttr.getMinQp());
        request.writeInt(chnAttr.getSplitSize());
        request.writeLong(chnAttr.getStreamBufSize());
        request.writeLong(chnAttr.getTargetBitRate());

        HitvManager.getInstance().invoke(request, reply);
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastInit reply result:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }

    @Override
    public final HiUnfVencStreamInfo getStreamInfo()
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        HiUnfVencStreamInfo stream = null;

        request.writeInt(49154);

        HitvManager.getInstance().invoke(request, reply);
        // Reply layout on status 0: length, byte array, slice number, end flag (1 means true),
        // quality.
        int ret = reply.readInt();
        if (ret == 0)
        {
            int lens = reply.readInt();
            // Status 0 with a length of 0 or less returns null. A non-zero status returns info
            // holding that status and no data.
            if (lens > 0)
            {
                int currentIFrameSliceNumber;
                boolean isEnd;
                int startQuality;

                byte[] mbyte = new byte[lens];
                // readByteArray throws if the array written to the reply is not exactly lens bytes
                // long.
                reply.readByteArray(mbyte);
                currentIFrameSliceNumber = reply.readInt();
                isEnd = reply.readInt() == 1 ? true : false;
                startQuality = reply.readInt();
                stream = new HiUnfVencStreamInfo(ret, mbyte, lens,
                        currentIFrameSliceNumber, isEnd, startQuality);
            }
        }
        else
        {
            stream = new HiUnfVencStreamInfo(ret, null, 0,
                    0, false, 0);
        }

        request.recycle();
        reply.recycle();
        return stream;
    }

    @Override
    public final int close()
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        request.writeInt(49155);
        // The logged value is invoke's status. The returned ret is read from the reply afterwards.
        LogUtils.info("HiMW_CastImpl", "hiCastClose result:" + describeResult(HitvManager.getInstance().invoke(request, reply)));
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastClose ret:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }

    @Override
    public final int requestIdrFrame()
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        request.writeInt(49156);
        // As in close, invoke's status is only logged, and the reply's first int is returned.
        LogUtils.info("HiMW_CastImpl", "hiCastRequestIDRFrame result:" + describeResult(HitvManager.getInstance().invoke(request, reply)));
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastRequestIDRFrame ret:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }

    /**
     * mConfig must not be null. Only eight of its fields are sent, fewer than init sends.
     */
    @Override
    public final int setAttr(HiUnfVencChnAttrInfo mConfig)
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        request.writeInt(49157);
        request.writeInt(mConfig.getWidth());
        request.writeInt(mConfig.getHeight());
        request.writeInt(mConfig.getTargetFrmRate());
        request.writeInt(mConfig.getInputFrmRate());
        request.writeInt(mConfig.getGop());
        request.writeInt(mConfig.getMaxQp());
        request.writeInt(mConfig.getMinQp());
        request.writeLong(mConfig.getTargetBitRate());

        HitvManager.getInstance().invoke(request, reply);
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastSetAttr ret:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }

    @Override
    public final int pause()
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        request.writeInt(49158);
        LogUtils.info("HiMW_CastImpl", "hiCastPause result:" + describeResult(HitvManager.getInstance().invoke(request, reply)));
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastPause ret:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }

    @Override
    public final int resume()
    {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        request.writeInt(49159);
        LogUtils.info("HiMW_CastImpl", "hiCastResume result:" + describeResult(HitvManager.getInstance().invoke(request, reply)));
        int ret = reply.readInt();
        LogUtils.info("HiMW_CastImpl", "hiCastResume ret:" + ret);

        request.recycle();
        reply.recycle();
        return ret;
    }
}
