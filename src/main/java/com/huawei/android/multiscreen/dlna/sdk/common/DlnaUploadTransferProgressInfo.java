package com.huawei.android.multiscreen.dlna.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Upload transfer progress information.
 */
public class DlnaUploadTransferProgressInfo implements Parcelable {

    /** Progressing information. */
    private ETransferProgressInfo transferStatus;
    
    /** The length of content transfer. */
    private String transferLength;
    
    /** Total length of the content. */
    private String transferTotal;
    
    /**
     * Get progressing information.
     * @return ETransferProgressInfo Progressing information
     */
    public ETransferProgressInfo getTransferStatus() {
        return transferStatus;
    }

    /**
     * Set progressing information.
     * @param transferStatus Progressing information
     */
    public void setTransferStatus(ETransferProgressInfo transferStatus) {
        this.transferStatus = transferStatus;
    }

    /**
     * Get the length of content transfer.
     * @return String The length of content transfer
     */
    public String getTransferLength() {
        return transferLength;
    }

    /**
     * Set the length of content transfer.
     * @param transferLength The length of content transfer
     */
    public void setTransferLength(String transferLength) {
        this.transferLength = transferLength;
    }

    /**
     * Get the total length of the content.
     * @return String Total length of the content
     */
    public String getTransferTotal() {
        return transferTotal;
    }

    /**
     * Set the total length of the content.
     * @param transferTotal Total length of the content
     */
    public void setTransferTotal(String transferTotal) {
        this.transferTotal = transferTotal;
    }

    /**
     * Generate class description information.
     * @return int 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serialize to the outgoing class.
     * @param paramParcel Parcel
     * @param paramInt Parcel behavior flag
     */
    @Override
    public void writeToParcel(Parcel paramParcel, int paramInt) {
        // transferStatus must be set before writing, because a null status throws
        // NullPointerException here. It is written as the constant name, for example IN_PROGRESS,
        // not as its getValue() number.
        paramParcel.writeString(this.transferStatus.toString());
        // Both lengths are kept as strings and may be null. Any reader must take the three strings
        // in this same order.
        paramParcel.writeString(this.transferLength);
        paramParcel.writeString(this.transferTotal);
    }
}
