/*
 * An empty parcelable: writeToParcel writes no bytes and the creator reads none. When it is sent
 * with writeTypedObject, only the null marker tells the other side whether one was passed.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The extra object of playMedia. It carries nothing the app reads.
 */
public class HwObject implements Parcelable {
    public static final Parcelable.Creator<HwObject> CREATOR = new Parcelable.Creator<HwObject>() {
        @Override
        public HwObject createFromParcel(Parcel source) {
            return new HwObject();
        }

        @Override
        public HwObject[] newArray(int size) {
            return new HwObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
