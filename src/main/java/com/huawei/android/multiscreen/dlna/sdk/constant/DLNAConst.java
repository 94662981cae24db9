/*
 * Holds constants for parsing device info: the DIDL-Lite start and end markers, the sink
 * capability bit flags, and five read-only maps that turn DIDL-Lite element and attribute names
 * (keys) into column names (values). The static initializer fills each map once from a local
 * HashMap and then wraps it with Collections.unmodifiableMap, so after class loading the maps
 * cannot change and a put on them throws UnsupportedOperationException. The maps are raw Map
 * types, so readers get Object values and must cast them to String.
 */
package com.huawei.android.multiscreen.dlna.sdk.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constant which used when parsing device info.
 */
public final class DLNAConst {
    
    /**
     * BASE is 1 and backs SINK_CAPABILITY_AUDIO, so the capability values are the bits 1, 2 and 4,
     * and SINK_CAPABILITY_ALL is their sum, 1 + 2 + 4 = 7; changing BASE alone would break that
     * sum.
     */
    private static final  int BASE = 1;
    
    /** Start information of DIDLite. */
    public static final String DIDL_LITE_START = "<DIDL-Lite";
    
    /** End information of DIDLite. */
    public static final String DIDL_LITE_END = "</DIDL-Lite>"; 
    
    /** The value of SINK_CAPABILITY_AUDIO cap. */
    public static final int SINK_CAPABILITY_AUDIO = BASE;   
    
    /** The value of SINK_CAPABILITY_VIDEO cap. */
    public static final int SINK_CAPABILITY_VIDEO = 2;      
    
    /** The value of SINK_CAPABILITY_IMAGE cap. */
    public static final int SINK_CAPABILITY_IMAGE = 4;      
    
    /** The value of SINK_CAPABILITY_ALL cap. */
    public static final int SINK_CAPABILITY_ALL = 7;      

    /**
     * Map of sql table.
     */
    public static final Map FOLDER_MAP,
    /**
     * Map of sql table.
     */
    AUDIO_MAP,
    /**
     * Map of sql table.
     */
    VIDEO_MAP,
    /**
     * Map of sql table.
     */
    IMAGE_MAP,
    /**
     * Map of sql table.
     */
    TUNER_MAP;
    static {
    	// Folders have only three keys (id, dc:title, parentID), so any other container field has
    	// no column here.
    	Map<String, String> folderMap = new HashMap<String, String>();
        folderMap.put("id", "folder_id");
        folderMap.put("dc:title", "_display_name");
        folderMap.put("parentID", "parent_id");
        FOLDER_MAP = Collections.unmodifiableMap(folderMap);

        // The audio, video and image maps share the core keys id, res, size, protocolInfo,
        // validityStart, validityEnd, dc:title, dc:date, parentID, refID, upnp:albumArtURI and
        // upnp:class; each adds its own extras.
        Map<String, String> audioMap = new HashMap<String, String>();
        // Audio ONLY
        audioMap.put("id", "item_id");
        // res is the element whose text is the resource URL, while size and protocolInfo are
        // attributes of res, as in the DIDL-Lite that DmsMediaInfo.getMetaData builds, so each
        // gets its own key.
        audioMap.put("res", "_data");
        audioMap.put("size", "_size");
        audioMap.put("protocolInfo", "mime_type");
        audioMap.put("validityStart", "date_added");
        audioMap.put("validityEnd", "date_modified");
        audioMap.put("dc:title", "title");
        audioMap.put("dc:date", "date_created");
        audioMap.put("duration", "duration");
        audioMap.put("upnp:artist", "artist");
        audioMap.put("upnp:producer", "composer");
        // Here upnp:album maps to album_id, while the video map sends the same key to album.
        audioMap.put("upnp:album", "album_id");
        audioMap.put("upnp:originalTrackNumber", "track");
        audioMap.put("upnp:bookmarkID", "bookmark");
        audioMap.put("parentID", "parent_id");
        // optional arg.
        audioMap.put("refID", "ref_id");
        audioMap.put("upnp:albumArtURI", "albumart_uri");
        audioMap.put("upnp:class", "upnp_class");
        AUDIO_MAP = Collections.unmodifiableMap(audioMap);

        // Compared with audio, video adds resolution, dc:description and dc:language and has no
        // upnp:producer or upnp:originalTrackNumber key.
        Map<String, String> videoMap = new HashMap<String, String>();
        // VIDEO ONLY
        videoMap.put("id", "item_id");
        videoMap.put("res", "_data");
        videoMap.put("size", "_size");
        videoMap.put("protocolInfo", "mime_type");
        videoMap.put("validityStart", "date_added");
        videoMap.put("validityEnd", "date_modified");
        videoMap.put("dc:title", "title");
        videoMap.put("dc:date", "date_created");
        videoMap.put("duration", "duration");
        videoMap.put("upnp:artist", "artist");
        videoMap.put("upnp:album", "album");
        videoMap.put("resolution", "resolution");
        videoMap.put("dc:description", "description");
        videoMap.put("dc:language", "language");
        videoMap.put("upnp:bookmarkID", "bookmark");
        videoMap.put("parentID", "parent_id");
        videoMap.put("refID", "ref_id");
        videoMap.put("upnp:albumArtURI", "albumart_uri");
        videoMap.put("upnp:class", "upnp_class");
        VIDEO_MAP = Collections.unmodifiableMap(videoMap);

        // Besides the core keys, images add only dc:description; they have no duration, artist,
        // album or bookmark keys.
        Map<String, String> imageMap = new HashMap<String, String>();
        // IMAGE ONLY
        imageMap.put("id", "item_id");
        imageMap.put("res", "_data");
        imageMap.put("size", "_size");
        imageMap.put("protocolInfo", "mime_type");
        imageMap.put("validityStart", "date_added");
        imageMap.put("validityEnd", "date_modified");
        imageMap.put("dc:title", "title");
        imageMap.put("dc:date", "date_created");
        imageMap.put("dc:description", "description");
        imageMap.put("parentID", "parent_id");
        // optional arg.
        imageMap.put("refID", "ref_id");
        imageMap.put("upnp:albumArtURI", "albumart_uri");
        imageMap.put("upnp:class", "upnp_class");
        IMAGE_MAP = Collections.unmodifiableMap(imageMap);

        // Tuner entries carry channel data instead of file data: channel number, name and ID,
        // recordable, price, content source and program rating. Most of these match fields of
        // DmsMediaInfo.
        Map<String, String> tunerMap = new HashMap<String, String>();
        // TUNER ONLY
        tunerMap.put("id", "item_id");
        tunerMap.put("parentID", "parent_id");
        tunerMap.put("dc:title", "title");
        tunerMap.put("upnp:class", "upnp_class");
        tunerMap.put("upnp:channelNr", "channel_nr");
        tunerMap.put("upnp:channelName", "channel_name");
        tunerMap.put("upnp:channelID", "channel_id");
        tunerMap.put("upnp:recordable", "recordable");
        tunerMap.put("upnp:price", "price");
        tunerMap.put("protocolInfo", "mime_type");
        tunerMap.put("contentSource", "contentsource");
        tunerMap.put("programRating", "program_rating");
        // optional
        tunerMap.put("res", "_data");
        // The channel icon goes to albumart_uri, the same column the other media maps use for
        // upnp:albumArtURI.
        tunerMap.put("upnp:icon", "albumart_uri");
        
        // These keys fill the channel ID type and the two IPTV identifier columns, which match
        // DmsMediaInfo's channelID_type, iptvContentid and iptvUserid fields.
        tunerMap.put("type", "channelid_type");
        tunerMap.put("iptvContentID", "iptv_contentid");
        tunerMap.put("iptvUserID", "iptv_userid");
        TUNER_MAP = Collections.unmodifiableMap(tunerMap);
    }
}
