package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device profile of the device-profile service's data model (another app's
 * contract that no registry serves): a device id, the source that bound it, and its entities.
 */
public class DeviceProfile implements Parcelable {
    public static final Creator<DeviceProfile> CREATOR = new Creator<DeviceProfile>() {
        @Override
        public DeviceProfile createFromParcel(Parcel in) {
            DeviceProfile profile = new DeviceProfile();
            profile.id = in.readString();
            profile.boundSource = in.readString();
            in.readMap(profile.entities, DeviceProfile.class.getClassLoader());
            return profile;
        }

        @Override
        public DeviceProfile[] newArray(int size) {
            return new DeviceProfile[size];
        }
    };

    private String id;
    private String boundSource;
    private final Map<String, Object> entities = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBoundSource(String boundSource) {
        this.boundSource = boundSource;
    }

    public void addEntities(Map<String, ?> entities) {
        this.entities.putAll(entities);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(boundSource);
        dest.writeMap(entities);
    }
}
