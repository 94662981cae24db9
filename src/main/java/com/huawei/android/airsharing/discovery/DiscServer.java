package com.huawei.android.airsharing.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Class DiscServer. the device server
 */
public class DiscServer implements Parcelable {

    /** device type. */
    public String mServerType;

    /** device name. */
    public String mServerName;

    /** device description. */
    public String mServerDesp;

    /** device IP address. */
    public String mServerIp;

    /** device port. */
    public int mServerPort;

    /**
     * Instantiates a new disc server.
     *
     * @param svrType
     *            the svr type
     * @param svrName
     *            the svr name
     * @param svrDesp
     *            the svr desp
     * @param svrIp
     *            the svr ip
     * @param svrPort
     *            the svr port
     */
    public DiscServer(String svrType, String svrName, String svrDesp, String svrIp, int svrPort) {
        this.mServerType = svrType;
        this.mServerName = svrName;
        this.mServerDesp = svrDesp;
        this.mServerIp = svrIp;
        this.mServerPort = svrPort;
    }

    /**
     * Instantiates a new disc server.
     *
     * @param pl
     *            the parcel
     */
    public DiscServer(Parcel pl) {
        // Fields are read in exactly the order writeToParcel writes them: type, name, description,
        // IP, then port. Reordering either side shifts every later field.
        mServerType = pl.readString();
        mServerName = pl.readString();
        mServerDesp = pl.readString();
        mServerIp = pl.readString();
        mServerPort = pl.readInt();
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {

        // The parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this write order in step with the Parcel constructor above.
        dest.writeString(mServerType);
        dest.writeString(mServerName);
        dest.writeString(mServerDesp);
        dest.writeString(mServerIp);
        dest.writeInt(mServerPort);
    }

    /**
     * Servers are the same when type, IP, name and port match (the description is not compared),
     * so a server reported down in a new object removes the listed one.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DiscServer)) {
            return false;
        }
        DiscServer server = (DiscServer) other;
        return Objects.equals(mServerType, server.mServerType) && Objects.equals(mServerIp, server.mServerIp)
                && Objects.equals(mServerName, server.mServerName) && mServerPort == server.mServerPort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mServerType, mServerIp, mServerName, mServerPort);
    }

    /** creator */
    public static final Parcelable.Creator<DiscServer> CREATOR = new Parcelable.Creator<DiscServer>() {

        @Override
        public DiscServer[] newArray(int size) {

            return new DiscServer[size];
        }

        @Override
        public DiscServer createFromParcel(Parcel source) {

            // Delegates to the Parcel constructor so field order is defined in one place.
            return new DiscServer(source);
        }

    };
}
