/*
 * Static helpers for a DLNA client. They convert between "hh:mm:ss" strings and second or
 * millisecond counts, map a UPnP class to a media type, read scale and translation from an Android
 * Matrix, decode XML entities, and turn UPnP item metadata XML into a DmsMediaInfo.
 * parseMediaInfoFromXml ties several of these together: it classifies the item through
 * getMediaTypeFromUpnpClass and decodes the resource URL with escapeString, which in turn loops on
 * isNeedEscape. The class holds no state beyond its log tag.
 */
package com.huawei.android.multiscreen.dlna.sdk.util;

import android.graphics.Matrix;
import android.util.Log;

import com.huawei.android.multiscreen.dlna.sdk.common.DmsMediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.common.EMediaInfoType;
import com.huawei.android.multiscreen.dlna.sdk.common.MediaInfo;
import com.huawei.android.multiscreen.dlna.sdk.constant.DLNAXMLConst;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Util {

	private static final String TAG = "Util";

	/**
	 * 根据小时:分钟:秒得到秒格式为 00:00:00 或者 00:00或者 00，得到其单位为秒的long
	 * 类型数值返回
	 */
	public static long timeStr2TimeSecond(String time) {
		// Null, empty or blank input yields 0.
		if (time == null || "".equals(time.trim()))
			return 0;
		//解决处理ms的时间格式
		if (time.contains("."))
			time = time.substring(0, time.indexOf("."));
		String[] times = time.split(":");
		int timesLen = times.length;

		// Each segment is normalized before parsing. One that StringUtil.findFirstNotOf reports as
		// having nothing but "0", or a non-blank one with nothing but "-", is blanked, and blank
		// segments become "0", so "00" and "--" both parse as 0.
		for (int i = 0; i < timesLen; i++) {
			if (StringUtil.findFirstNotOf(times[i], "0") == -1) {
				times[i] = "";
			}
			if (!"".equals(times[i].trim())
					&& StringUtil.findFirstNotOf(times[i], "-") == -1) {

				times[i] = "";
			}
			if ("".equals(times[i].trim())) {
				times[i] = "0";
			}
		}
		int secondAll = 0;
		try {
			// Only the last three segments count, as seconds, minutes and hours. For example,
			// "01:02:03.500" loses ".500", then 3 + 2*60 + 1*3600 = 3723, and "5:01:02:03" also
			// gives 3723.
			if (timesLen > 2) {
				secondAll = Integer.parseInt(times[timesLen - 1])
						+ Integer.parseInt(times[timesLen - 1 - 1]) * 60
						+ Integer.parseInt(times[timesLen - 1 - 2]) * 60 * 60;
			} else if (timesLen == 2) {
				secondAll = Integer.parseInt(times[timesLen - 1]) + Integer.parseInt(times[timesLen - 1 - 1]) * 60;
			} else if (timesLen == 1) {
				secondAll = Integer.parseInt(times[timesLen - 1]);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "numberformat exception");
		}
		return secondAll;
	}

	/**
	 * 根据upnp class得到媒体类型
	 */
	public static EMediaInfoType getMediaTypeFromUpnpClass(String upnpClass) {
		EMediaInfoType type = null;
		// The checks run image, audio, video in that order, so the first constant that contains
		// upnpClass wins. Any class matching none of them is reported as FOLDER.
		if (DLNAXMLConst.IMAGE_CLASS.contains(upnpClass)) {
			type = EMediaInfoType.IMAGE;
		} else if (DLNAXMLConst.AUDIO_CLASS.contains(upnpClass)) {
			type = EMediaInfoType.AUDIO;
		} else if (DLNAXMLConst.VIDEO_CLASS.contains(upnpClass)) {
			type = EMediaInfoType.VIDEO;
		} else {
			type = EMediaInfoType.FOLDER;
		}
		return type;
	}

	/**
	 * 将毫秒为单位的int类型的数值转成hour:min:seconds的String类
	 * 
	 * @return String
	 */
	public static String timeMs2TimeStr(int time) {
		// Milliseconds are truncated and hours do not wrap: 3723500 gives "01:02:03.000" and
		// 90000000 gives "25:00:00.000". The fraction is always ".000".
		int secondAll = time / 1000;
		int hour = secondAll / 3600;
		int minute = secondAll % 3600 / 60;
		int second = secondAll % 3600 % 60;
		return String.format("%02d:%02d:%02d.000", hour, minute, second);
	}

	public static float getScale(Matrix m) {

		float[] f = new float[9];
		m.getValues(f);
		// MSCALE_X equals the horizontal scale only while the matrix has no rotation or skew.
		float scale = f[Matrix.MSCALE_X];
		return scale;
	}

	/**
	 * getX and getY copy all nine matrix values, as getScale does, and return the horizontal or
	 * vertical translation.
	 */
	public static float getX(Matrix m) {

		float[] f = new float[9];
		m.getValues(f);
		return f[Matrix.MTRANS_X];
	}

	public static float getY(Matrix m) {

		float[] f = new float[9];
		m.getValues(f);
		return f[Matrix.MTRANS_Y];
	}


	/**
	 * Whether XML decoding is needed
	 * @return boolean
	 */
	public static boolean isNeedEscape(String xml){
		boolean isNeedEscape = false;
		if (null != xml && xml.length() > 0) {
			// Non-short-circuit | evaluates all five contains calls; the result is the same as
			// with ||.
			isNeedEscape = xml.contains("&lt;")|
					xml.contains("&gt;")|
					xml.contains("&apos;")|
					xml.contains("&quot;")|
					xml.contains("&amp;");
		}
		return  isNeedEscape;
	}

	/**
	 * XML decoding
	 * @return String
	 */
	public static String escapeString(String xml){
		if (null != xml && xml.length() > 0) {
			// Decoding repeats until no entity is left, so "&amp;lt;" becomes "&lt;" and then "<".
			while (isNeedEscape(xml)) {
				xml = xml.replaceAll("&lt;", "<")   	
						.replaceAll("&gt;", ">")
						.replaceAll("&apos;", "'")	
						.replaceAll("&quot;", "\"")	
						.replaceAll("&amp;", "&");
			}
		}else{
			// Empty input comes back as null, not as an empty string.
			xml = null;
		}
		
		return xml;
	}
	
	

	/**
	 * Parse media information xml element to DmsMediaInfo
	 */
	public static MediaInfo parseMediaInfoFromXml(String metaData) {
		if (metaData == null || metaData.length() == 0) {
			return null;
		}

		DmsMediaInfo itemInfo = null;
		Document doc = null;
		ByteArrayInputStream inStream = null;
		try {
			// The metadata is turned into UTF-8 bytes for the parser.
			inStream = new ByteArrayInputStream(metaData.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			DebugLog.e(TAG, "parseMediaInfoFromXml UnsupportedEncodingException");
		} 
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Doctype declarations are rejected and entity references are left unexpanded. A
			// parser lacking this feature throws ParserConfigurationException, which ends in a
			// null result.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);  
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			dbf.setValidating(false);  
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(inStream);
			if (doc != null) {
				Element rootElt = doc.getDocumentElement();
				// The factory is not namespace-aware, so this lookup and the name checks below
				// match prefixed names like "dc:title" literally. Only the first item found
				// anywhere under the root is read.
				NodeList itemList = rootElt
						.getElementsByTagName("item");
				if (itemList != null && itemList.getLength() > 0) {
					Element mediaItemEle = (Element) itemList.item(0);
					itemInfo = new DmsMediaInfo();
					itemInfo.setMetaData(metaData);
					//save id attribute
					itemInfo.setItemId(mediaItemEle.getAttribute("id"));
					itemInfo.setItemParentId(mediaItemEle.getAttribute("parentID"));
					
					NodeList items = mediaItemEle.getChildNodes();
					int len = items.getLength();
					// Only direct children of the item are scanned. A repeated dc:title,
					// upnp:class or res overwrites the earlier value, so the last one wins.
					for (int i = 0; i < len; i++) {
						Node node = items.item(i);
						if ("dc:title".equals(node.getNodeName())) {
							itemInfo.setTitle(node.getTextContent());
						} else if ("upnp:class".equals(node
								.getNodeName())) {
							itemInfo.setUpnpClass(node.getTextContent());
							itemInfo.setMediaInfoType(getMediaTypeFromUpnpClass(itemInfo
									.getUpnpClass()));
						} else if ("res".equals(node
								.getNodeName())) {
							Element resElment = (Element) node;
							// The whole protocolInfo string is stored as the MIME type, and the
							// resource text is entity-decoded into the URL.
							itemInfo.setMimeType(resElment
									.getAttribute("protocolInfo"));
							itemInfo.setUrl(Util.escapeString(node.getTextContent()));
						}
					}
					
				}
			}
		} catch (SAXException e) {
			DebugLog.e(TAG, "parseMediaInfoFromXml hanppened SAXException");
		} catch (IOException e) {
			DebugLog.e(TAG, "parseMediaInfoFromXml hanppened IOException");
		} catch (ParserConfigurationException e) {
			DebugLog.e(TAG, "parseMediaInfoFromXml hanppened ParserConfigurationException");
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "parseMediaInfoFromXml hanppened IOException");
				}
			}
			
		}
		// Null when there is no item or parsing failed.
		return itemInfo;
	}

}
