package android.emcom;

/**
 * Stand-in for the phone vendor's onehop send request (framework SDK): the data, its length, the
 * target device, the type and the sending module.
 */
public class OnehopSendDataPara {
    public byte[] data;

    public int len;

    public String deviceId;

    public int type;

    public String moduleName;
}
