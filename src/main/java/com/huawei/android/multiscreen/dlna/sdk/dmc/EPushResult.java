/*
 * Lists push outcomes with int codes 0 to 4. isPushSuccess treats both SUCCESS and
 * SUCCESS_WITHOUT_SEEK as success.
 */
package com.huawei.android.multiscreen.dlna.sdk.dmc;

/**
 * 
 * 推送结果
 * 
 */
public enum EPushResult
{
	/**
	 * 成功
	 */
	SUCCESS(0),
	/**
	 * 成功但不能Seek
	 */
	SUCCESS_WITHOUT_SEEK(1),
	/**
	 * 传入参数有误
	 */
	INVALID_PARAM(2),
	/**
	 * 等待锁超时
	 */
	LOCK_WAIT_TIMEOUT(3),
	/**
	 * 失败
	 */
	FAIL(4);

	private int mResult;

	private EPushResult(int result)
	{
		this.mResult = result;
	}
	
	/**
	 * 推送是否成功。注意，SUCCESS_WITHOUT_SEEK实际上也是成功的
	 * @return 返回true表示成功
	 */
	public final boolean isPushSuccess()
	{
	    return this == EPushResult.SUCCESS || this == EPushResult.SUCCESS_WITHOUT_SEEK;
	}

}
