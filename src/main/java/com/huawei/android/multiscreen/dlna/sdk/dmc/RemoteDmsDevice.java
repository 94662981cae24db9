/*
 * Represents a remote browsable device whose EPG and TUNER flags start as false and change only
 * through their setters. canUpload always returns false.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * 浏览设备封装
 * 
 */
public class RemoteDmsDevice extends BaseRemoteDevice implements IRemoteDmsDevice
{   
    private boolean canSupportEpg = false;
    
    private boolean canSupportTUNER = false;
    
	@Override
	public boolean canUpload()
	{
		return false;
	}
	
	/**
	 * Only delegates to the base class, with no extra behavior.
	 */
	@Override
    public void setDeviceId(int deviceId)
    {
        super.setDeviceId(deviceId);
    }
	
	@Override
	public String toString()
	{
		return "RemoteDmsDevice productType=" + productType;
	}

    @Override
    public boolean canSupportEPG()
    {
        return canSupportEpg;
    }
    
    @Override
    public boolean canSupportTUNER() {
        return canSupportTUNER;
    }
    
    public void setIsSupportEPG(boolean isSupportEPG)
    {
        this.canSupportEpg = isSupportEPG;
    }
    
    public void setIsSupportTUNER(boolean isSupportTUNER)
    {
        this.canSupportTUNER = isSupportTUNER;
    }
}
