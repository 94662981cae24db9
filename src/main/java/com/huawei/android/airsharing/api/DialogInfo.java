package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client's answer to one of the app's dialogs: the dialog type (1 to 3), the button clicked
 * (1 positive, 2 disconnect) and JSON details such as the "code" of a PIN dialog.
 */
public class DialogInfo implements Parcelable {
    public static final Parcelable.Creator<DialogInfo> CREATOR = new Parcelable.Creator<DialogInfo>() {
        @Override
        public DialogInfo createFromParcel(Parcel source) {
            return new DialogInfo(source);
        }

        @Override
        public DialogInfo[] newArray(int size) {
            return new DialogInfo[size];
        }
    };

    private int mDialogType;
    private int mButtonClickEvent;
    private String mJsonStringInfo;

    protected DialogInfo(Parcel source) {
        mDialogType = source.readInt();
        mButtonClickEvent = source.readInt();
        mJsonStringInfo = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDialogType);
        dest.writeInt(mButtonClickEvent);
        dest.writeString(mJsonStringInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getDialogType() {
        return mDialogType;
    }

    public int getButtonClickEvent() {
        return mButtonClickEvent;
    }

    public String getJsonStringInfo() {
        return mJsonStringInfo;
    }
}
