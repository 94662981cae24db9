package android.emcom;

/**
 * Stand-in for the phone vendor's onehop device record (framework SDK): the id (JSON with "UDID"),
 * name and type of a found device, its capability bits and reserved JSON information.
 */
public class OnehopDeviceInfo {
    public String deviceId;

    public String deviceName;

    public int deviceType;

    public byte[] capabilityBitmap;

    public String reservedInfo;
}
