package com.huawei.android.multiscreen.dlna.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * DMS media information.
 */
public class DmsMediaInfo extends MediaInfo implements Parcelable {
    
    /** ID of the media. */
    protected int id;
    
    /** ID of the device. */
    protected int deviceId;
    
    /** UPnP ID of the media. */
    protected String itemId;
    
    /** UPnP class of the media. */
    protected String upnpClass;
    
    /** Upnp parent ID of the media. */
    protected String itemParentId;
    
    /** Media data. */
    private String metaData = null;
    
    /** The channel number of media. */
    private int channelNr;
    
    /** The channelId of media. */
    private String channelId;
    
    /** The price of media. */
    private String price;
    
    /** Whether the media is recordable. */
    private Boolean recordable = true;
    
    /** Content source. */
    private int contentSource;
    
    /** Program rating. */
    private String programRating;
    
    /** Type of the channel Id. */
    private String channelID_type;
    
    /** Iptv content Id. */
    private String iptvContentid;
    
    /** Iptv user Id. */
    private String iptvUserid;
    
    
    /**
     * Set meta data.
     * @param metaData Meta data
     */
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * Get meta data, building a DIDL-Lite document when none was set.
     * @return String Meta data
     */
    @Override
    public String getMetaData() {
        // Any non-null value given to setMetaData is returned unchanged. A DIDL-Lite document is
        // built only while metaData is null.
        if (this.metaData != null) {
            return this.metaData;
        }
        // The generated document is rebuilt on every call and never stored in metaData.
        StringBuffer builder = new StringBuffer();
        builder.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:sec=\"http://www.sec.co.kr/dlna\" "
                + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        // An empty or null item id or parent id is written as the literal text null, so both
        // attributes are always present.
        builder.append("<item id=\"").append(TextUtils.isEmpty(itemId) ? "null" : escapeXml(itemId)).append("\"");
        builder.append(" parentID=\"").append(TextUtils.isEmpty(itemParentId) ? "null" : escapeXml(itemParentId)).append("\"");
        builder.append(" restricted=\"1\">");
        // Values are XML-escaped before they are appended. StringBuffer turns a null field into the text null.
        builder.append("<dc:title>").append(escapeXml(title)).append("</dc:title>");
        builder.append("<dc:date>").append(escapeXml(addDate)).append("</dc:date>");
        builder.append("<upnp:class>").append(escapeXml(upnpClass)).append("</upnp:class>");
        // size, mimeType, duration and url are inherited from MediaInfo. mimeType fills the
        // protocolInfo attribute and url becomes the text of the res element.
        builder.append("<res size=\"").append(size).append("\"");
        builder.append(" protocolInfo=\"").append(escapeXml(mimeType)).append("\"");
        builder.append(" duration=\"").append(escapeXml(duration)).append("\">");
        builder.append(escapeXml(url)).append("</res>");
        builder.append("</item></DIDL-Lite>");
        return builder.toString();
    }

    /**
     * Escape reserved XML characters, keeping null as null.
     * @param value Raw value
     * @return String Escaped value, or null
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Get id of the media.
     * @return int ID of the media.
     */
    public int getId() {
        return id;
    }

    /**
     * Set id of the media.
     * @param id ID of the media.
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Get id of the device.
     * @return int ID of the device.
     */
    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Set id of the device.
     * @param deviceId ID of the device.
     */
    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Get UPnP id of the media.
     * @return String UPnP id of the media.
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Set UPnP id of the media.
     * @param itemId UPnP id of the media.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    
    /**
     * Get UPnP class of the media.
     * @return String UPnP class of the media.
     */
    @Override
    public String getUpnpClass() {
        return upnpClass;
    }

    /**
     * Set UPnP class of the media.
     * @param upnpClass UPnP class of the media.
     */
    public void setUpnpClass(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    /**
     * Get UPnP parent id of the media.
     * @return String UPnP parent id of the media.
     */
    public String getItemParentId() {
        return itemParentId;
    }

    /**
     * Set UPnP parent id of the media.
     * @param itemParentId UPnP parent id of the media.
     */
    public void setItemParentId(String itemParentId) {
        this.itemParentId = itemParentId;
    }
    
    /**
     * Set channel number of the media.
     * @param  channelNr Channel number of the media
     */
    public void setChannelNr(int channelNr) {
        this.channelNr = channelNr;
    }

    /**
     * Get channel number of the media.
     * @return int Channel number of the media
     */
    public int getChannelNr() {
        return this.channelNr;
    }

    /**
     * Set channel id of the media.
     * @param  channelId Channel id of the media
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Get channel id of the media.
     * @return String Channel id of the media
     */
    public String getChannelId() {
        return this.channelId;
    }
    
    /**
     * Set price of the media.
     * @param  price Price of the media
     */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Get price of the media.
     * @return String Price of the media
     */
    public String getPrice() {
        return this.price;
    }

    /**
     * Set whether the media is recordable.
     * @param  recordable Whether the media is recordable.
     */
    public void setRecordable(Boolean recordable) {
        this.recordable = recordable;
    }

    /**
     * Get whether the media is recordable.
     * @return boolean Whether the media is recordable.
     */
    public boolean getRecordable() {
        // This unboxes the Boolean field, so after setRecordable(null) it throws
        // NullPointerException. The field starts as true.
        return this.recordable;
    }
    
    /**
     * Set content source of the media.
     * @param  contentSource Content source
     */
    public void setContentSource(int contentSource) {
        this.contentSource = contentSource;
    }

    /**
     * Get content source of the media.
     * @return int Content source
     */
    public int getContentSource() {
        return this.contentSource;
    }
    
    /**
     * Set program rating of the media.
     * @param  programRating Program rating
     */
    public void setProgramRating(String programRating) {
        this.programRating = programRating;
    }

    /**
     * Get program rating of the media.
     * @return String Program rating
     */
    public String getProgramRating() {
        return this.programRating;
    }
    
    /**
     * Set type of channel Id.
     * @param  typeOfChannelId Type of channel Id.
     */
    public void setChannelIdType(String typeOfChannelId) {
        this.channelID_type = typeOfChannelId;
    }

    /**
     * Get type of channel Id.
     * @return String type of channel Id.
     */
    public String getChannelIdType() {
        return this.channelID_type;
    }
    
    /**
     * Set iptv content Id.
     * @param  iptvContentId Iptv content Id.
     */
    public void setIPTVContentID(String iptvContentId) {
        this.iptvContentid = iptvContentId;
    }

    /**
     * Get iptv content Id.
     * @return String Iptv content Id.
     */
    public String getIPTVContentID() {
        return this.iptvContentid;
    }
    
    /**
     * Set iptv user Id.
     * @param  iptvUserId Iptv user Id.
     */
    public void setIPTVUserID(String iptvUserId) {
        this.iptvUserid = iptvUserId;
    }

    /**
     * Get iptv user Id.
     * @return String iptv user Id.
     */
    public String getIPTVUserID() {
        return this.iptvUserid;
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
     * @param out Parcel
     * @param flags Parcel behavior flag
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here is the wire format. A reader must take the same types in the same order,
        // including iptvUserid before iptvContentid at the end. metaData is not written.
        out.writeInt(this.id);
        out.writeInt(this.deviceId);
        out.writeString(this.itemId);
        out.writeString(this.upnpClass);
        out.writeString(this.itemParentId);
        out.writeString(this.name);
        out.writeString(this.title);
        // mediaInfoType must be non-null, because it is written as its toString text.
        out.writeString(this.mediaInfoType.toString());
        out.writeString(this.url);
        out.writeString(this.mimeType);
        out.writeString(this.addDate);
        out.writeString(this.artist);
        out.writeString(this.iconUri);
        out.writeString(this.duration);
        // size is the only long in the sequence. Reading it back as an int would shift every later
        // field.
        out.writeLong(this.size);
        out.writeInt(this.width);
        out.writeInt(this.height);
        out.writeInt(this.channelNr);
        out.writeString(this.channelId);
        out.writeString(this.price);
        // recordable is written as the text true or false, and it throws if it was set to null.
        out.writeString(this.recordable.toString());
        out.writeInt(this.contentSource);
        out.writeString(this.programRating);
        out.writeString(this.channelID_type);
        out.writeString(iptvUserid);
        out.writeString(iptvContentid);
   }

    /**
     * Copy DmsMediaInfo .
     * @return DmsMediaInfo mediaInfo
     */
    @Override
    public DmsMediaInfo copy() {
        // This copies field by field through the setters. A metaData that was set is carried over,
        // so the copy's getMetaData returns that text instead of building a document.
        DmsMediaInfo mediaInfo = new DmsMediaInfo();
        mediaInfo.setAddDate(addDate);
        mediaInfo.setArtist(artist);
        mediaInfo.setChannelId(channelId);
        mediaInfo.setChannelIdType(channelID_type);
        mediaInfo.setChannelNr(channelNr);
        mediaInfo.setContentSource(contentSource);
        mediaInfo.setDeviceId(deviceId);
        mediaInfo.setDuration(duration);
        mediaInfo.setHeight(height);
        mediaInfo.setIconUri(iconUri);
        mediaInfo.setId(id);
        mediaInfo.setIPTVContentID(iptvContentid);
        mediaInfo.setIPTVUserID(iptvUserid);
        mediaInfo.setItemId(itemId);
        mediaInfo.setItemParentId(itemParentId);
        mediaInfo.setMediaInfoType(mediaInfoType);
        mediaInfo.setMetaData(metaData);
        mediaInfo.setMimeType(mimeType);
        mediaInfo.setName(name);
        mediaInfo.setPrice(price);
        mediaInfo.setProgramRating(programRating);
        mediaInfo.setRecordable(recordable);
        mediaInfo.setSize(size);
        mediaInfo.setTitle(title);
        mediaInfo.setUpnpClass(upnpClass);
        mediaInfo.setUrl(url);
        mediaInfo.setWidth(width);
        return mediaInfo;
    }
}
