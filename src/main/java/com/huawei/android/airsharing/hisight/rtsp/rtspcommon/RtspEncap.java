/*
 * Builds the plain-text RTSP messages of a HiSight session as strings: OPTIONS, GET_PARAMETER and
 * SET_PARAMETER requests, trigger and event-change requests, ANNOUNCE, and the sink's replies.
 * Each request follows the same path: the body is built first in its own builder, then a start
 * line, the Date and CSeq headers from buildCommonHeaders, Content-Type, and a Content-Length
 * taken from the body builder's length, then a blank line and the body. The methods are static and
 * keep no state; sequence numbers, versions and the ParamInfo values all come from the caller.
 * Every line ending comes from RtspMessage.getCrlf().
 */
package com.huawei.android.airsharing.hisight.rtsp.rtspcommon;

import android.text.TextUtils;

import com.huawei.android.airsharing.looper.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

// CHECKSTYLE:OFF
public final class RtspEncap {
    /**
     * One logger shared by all static methods; every entry uses the tag "HiSight-RTSP-Encap".
     */
    private static Logger sLog = Logger.getInstance();

    /**
     * 封装ANNOUNCE请求, 携带加密描述
     *
     * @param encryptList 加密列表
     * @param sequence    序列号
     * @param version     加密描述版本
     * @param traceId     跟踪ID
     * @return ANNOUNCE报文
     */
    public static String buildAnnounceRequest(String encryptList, int sequence, int version, String traceId) {
        // The body is built before the header so that its length is known for Content-Length. For
        // encryptList "a" and version 1 the first body line reads "encrypt_description:
        // encrypt_list=a;version=1", followed by a "traceid:" line.
        StringBuilder contentBuilder = new StringBuilder(16);
        contentBuilder.append("encrypt_description: ");
        contentBuilder.append("encrypt_list=");
        contentBuilder.append(encryptList);
        contentBuilder.append(";");
        contentBuilder.append("version=");
        contentBuilder.append(version);
        contentBuilder.append(RtspMessage.getCrlf());
        contentBuilder.append("traceid:").append(traceId).append(RtspMessage.getCrlf());

        StringBuilder sb = new StringBuilder(16);
        sb.append("ANNOUNCE * RTSP/1.0");
        sb.append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence));
        sb.append("Content-Type: text/parameters").append(RtspMessage.getCrlf());
        // Content-Length is the character count of the finished body builder, so the body must not
        // change after this line.
        sb.append("Content-Length: ").append(contentBuilder.length()).append(RtspMessage.getCrlf());
        sb.append(RtspMessage.getCrlf()).append(contentBuilder);
        sLog.info("HiSight-RTSP-Encap", "Send announce option request.");
        return sb.toString();
    }

    /**
     * option命令, 根据M1报文协议封装报文
     *
     * @return option命令
     */
    public static String buildOptionRequest(int sequenceId) {

        // M1 has no body and no Content-Length; the CRLF appended after the common headers is the
        // blank line that ends the message.
        StringBuilder sb = new StringBuilder(16);
        sb.append("OPTIONS * RTSP/1.0").append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequenceId)).append(RtspMessage.getCrlf());
        String str = sb.toString();
        sLog.info("HiSight-RTSP-Encap", "Send M1 option request " + str);
        return str;
    }

    /**
     * get_parmeter, 根据M3报文协议封装报文
     *
     * @param info     模块信息
     * @param sequence 序列号
     * @return M3报文
     */
    public static String buildGetParameterRequest(ParamInfo info, int sequence) {

        // The body names the requested parameters one per line, with no values. Seven names are
        // always asked for; the three below are added only when this side has the matching
        // capability.
        StringBuilder cmdStringBuilder = new StringBuilder(16);
        cmdStringBuilder.append("his_version").append(RtspMessage.getCrlf());
        cmdStringBuilder.append("his_video_formats").append(RtspMessage.getCrlf());
        cmdStringBuilder.append("his_audio_codecs").append(RtspMessage.getCrlf());
        if (info.isUibcSupported()) {
            cmdStringBuilder.append("his_uibc_capability").append(RtspMessage.getCrlf());
        }
        // his_feature is requested only when the feature set holds at least one entry.
        if (!info.getFeatureSet().isEmpty()) {
            cmdStringBuilder.append("his_feature").append(RtspMessage.getCrlf());
        }
        // his_vtp is requested only when vtpMode is nonzero.
        if (info.isVtpSupported()) {
            cmdStringBuilder.append("his_vtp").append(RtspMessage.getCrlf());
        }
        cmdStringBuilder.append("his_device_type").append(RtspMessage.getCrlf());
        cmdStringBuilder.append("his_network_config").append(RtspMessage.getCrlf());
        cmdStringBuilder.append("his_player_controller_capability").append(RtspMessage.getCrlf());
        cmdStringBuilder.append("his_media_capability").append(RtspMessage.getCrlf());

        StringBuilder sb = new StringBuilder(16);

        sb.append("GET_PARAMETER rtsp://localhost/hisight").append(info.getVersion()).append(" RTSP/1.0")
                .append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence)).append("Content-Type: text/parameters").append(RtspMessage
                                                                                                   .getCrlf());
        sb.append("Content-Length: ").append(cmdStringBuilder.length()).append(RtspMessage.getCrlf())
                .append(RtspMessage.getCrlf());
        sb.append(cmdStringBuilder);

        sLog.info("HiSight-RTSP-Encap", "Send M3 GET_PARAMETER request " + sb.toString());
        return sb.toString();
    }

    /**
     * Called only when UIBC is supported. It writes a single his_uibc_capability line, and only
     * when generic or HIDC input is supported; if neither is supported it writes nothing and logs
     * an error.
     */
    private static void appendUibcCapability(StringBuilder sb, ParamInfo info) {
        boolean isEncapUibcSuc = false;
        if (info.isGenericSupported() || info.isHidcSupported()) {
            isEncapUibcSuc = true;
            sb.append("his_uibc_capability");
            sb.append(": ");
            // 输入设备类型
            sb.append("input_category_list").append("=");
            // The outer check guarantees at least one of the two flags, so one of the first three
            // branches is always taken.
            if (info.isGenericSupported() && info.isHidcSupported()) {
                sb.append("GENERIC").append("/").append("HIDC");
            } else if (info.isGenericSupported()) {
                sb.append("GENERIC");
            } else if (info.isHidcSupported()) {
                sb.append("HIDC");
            } else {
                sLog.info("HiSight-RTSP-Encap", "don't support generic and hidc");
            }
            sb.append(";");
            // 通用输入设备能力列表
            if (info.isGenericSupported()) {
                sb.append("generic_cap_list").append("=");
                int nGenSize = info.getGenericCapList().size();
                // Items are cast to String and joined with ", ", with no separator after the last
                // one; the list [a, b] becomes "generic_cap_list=a, b;". An empty list still
                // writes "generic_cap_list=;".
                for (int j = 0; j < nGenSize; j++) {
                    String tmpStr = (String) info.getGenericCapList().get(j);
                    sLog.info("HiSight-RTSP-Encap", "Encap generic str is " + tmpStr);
                    sb.append(tmpStr).append((j != nGenSize - 1) ? ", " : "");
                }
                sb.append(";");
            }
            // 人机接口设备能力列表
            if (info.isHidcSupported()) {
                sb.append("hidc_cap_list").append("=");
                int nHidcSize = info.getHidcCapList().size();
                for (int z = 0; z < nHidcSize; z++) {
                    String tmpStr = (String) info.getHidcCapList().get(z);
                    sLog.info("HiSight-RTSP-Encap", "Encap hidc str is " + tmpStr);
                    sb.append(tmpStr).append((z != nHidcSize - 1) ? ", " : "");
                }
                sb.append(";");
            }
            // 厂商输入设备类别列表
            if (info.isVendorSupported()) {
                // The vendor list is written only inside the generic/HIDC branch, so a vendor-only
                // device sends no UIBC line at all.
                sb.append("vendor_cap_list").append("=");
                int nVendorSize = info.getVendorCapList().size();
                for (int k = 0; k < nVendorSize; k++) {
                    sb.append((String) info.getVendorCapList().get(k)).append((k != nVendorSize - 1) ? ", " : "");
                }
                sb.append(";");
            }
            // This CRLF ends the his_uibc_capability line after its last "name=value;" group.
            sb.append(RtspMessage.getCrlf());
        }
        // The flag stays false only when neither generic nor HIDC was supported.
        if (!isEncapUibcSuc) {
            sLog.error("HiSight-RTSP-Encap", "encapUibc inner error.");
        }
    }

    /**
     * 设置模块信息, 封装set parameter M4报文
     *
     * @param info           模块信息
     * @param hisightVersion Hisight版本
     * @param netId          网络ID
     * @param sequence       序列号
     * @return M4报文
     */

    public static String buildSetParameterRequest(ParamInfo info, double hisightVersion, String netId, int sequence) {
        // Builds the M4 body in a fixed order: video formats, optional audio codec, optional
        // features, presentation URL, version, optional UIBC, device type, extended field,
        // optional VTP, then media and player-controller capabilities. The header is wrapped
        // around the finished body.
        String cmdString = "";
        sLog.info("HiSight-RTSP-Encap", "Send set parampter M4.");
        StringBuilder sbCmdBuilder = new StringBuilder(16);

        // Values are written as "name value;" pairs. For example, codecs 1, fps 30, width 1920 and
        // height 1080 give "his_video_formats: codecs 1;fps 30;width 1920;height 1080;" before gop
        // and the rest. If width or height was never set, -1 is written.
        sbCmdBuilder.append("his_video_formats").append(": ").append("codecs ")
                .append(info.getCodecs()).append(";").append("fps ").append(info.getFps())
                .append(";");
        sbCmdBuilder.append("width ").append(info.getVideoWidth()).append(";")
                .append("height ").append(info.getVideoHeight()).append(";");
        sbCmdBuilder.append("gop ").append(info.getGop()).append(";").append("bitrate ")
                .append(info.getBitrate()).append(";").append("vbr-min ")
                .append(info.getMinBitrate()).append(";").append("vbr-max ")
                .append(info.getMaxBitrate()).append(";").append("dpi ").append(info.getDpi())
                .append(";").append("scr-w ").append(info.getScreenWidth()).append(";")
                .append("scr-h ").append(info.getScreenHeight()).append(RtspMessage.getCrlf());
        sLog.info("HiSight-RTSP-Encap",
                "Set video format, width " + info.getVideoWidth() + ", height " + info.getVideoHeight());

        // The audio line is sent only for a positive codec value, so the default 0 leaves it out.
        if (info.getAudioCodecs() > 0) {
            sbCmdBuilder.append("his_audio_codecs").append(": ").append(info.getAudioCodecs())
                    .append(RtspMessage.getCrlf());
            sLog.info("HiSight-RTSP-Encap", "Set audio format " + info.getAudioCodecs());
        }

        cmdString = sbCmdBuilder.toString();
        if (TextUtils.isEmpty(cmdString)) {
            return "";
        }

        // 封装HisightFeature字段
        if (!info.getFeatureSet().isEmpty()) {
            appendFeatureSet(sbCmdBuilder, info);
        }
        sbCmdBuilder.append("his_presentation_URL").append(": ").append("rtsp://")
                .append(netId).append("/hisight").append(hisightVersion).append("/streamid=0")
                .append(" none").append(RtspMessage.getCrlf());
        sbCmdBuilder.append("his_version").append(": ").append(hisightVersion).append(RtspMessage.getCrlf
                ());
        sLog.info("HiSight-RTSP-Encap", "Support Uibc " + info.isUibcSupported()
                + ", support Vtp " + info.isVtpSupported());

        // 输入设备
        // 封装UIBC相关字段
        if (info.isUibcSupported()) {
            appendUibcCapability(sbCmdBuilder, info);
        }

        // Always sent, even when device type and subtype are still 0.
        sbCmdBuilder.append("his_device_type").append(": ").append("device_type ").append(info
                        .getDeviceType())
                .append(";").append("subtype ").append(info.getDeviceSubtype()).append(";")
                .append(RtspMessage.getCrlf());
        // The projection mode is written through the enum's toString, and a null mode appears as
        // the text "null"; app_id is added to the same line only when it is non-empty.
        sbCmdBuilder.append("his_extended_field").append(": ").append("projection_mode ")
                .append(info.getProjectionMode()).append(";");
        if (!TextUtils.isEmpty(info.getAppId())) {
            sbCmdBuilder.append("app_id ").append(info.getAppId()).append(";");
        }
        sbCmdBuilder.append(RtspMessage.getCrlf());

        // 增加VTP字段
        if (info.isVtpSupported()) {
            // vtpMode 1 is sent as "supported"; any other nonzero value, such as 2, is sent as
            // "supportAV".
            sbCmdBuilder.append("his_vtp").append(": ").append(
                    info.getVtpMode() == 1 ? "supported" : "supportAV").append(RtspMessage.getCrlf());
        }
        // 增加his_media_capability、 his_player_controller_capability
        sbCmdBuilder.append("his_media_capability").append(": ").append(info.getMediaCapability())
                .append(RtspMessage.getCrlf());
        // Both capability lines are always written; an unset capability string is sent as the text
        // "null".
        sbCmdBuilder.append("his_player_controller_capability").append(": ")
                .append(info.getPlayerControllerCapability()).append(RtspMessage.getCrlf());

        // The header is built only after the body is complete, so Content-Length counts every body
        // line appended above.
        StringBuilder sb = new StringBuilder(16);
        sb.append("SET_PARAMETER rtsp://localhost/hisight").append(hisightVersion).append(" RTSP/1.0")
                .append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence)).append("Content-Type: text/parameters")
                .append(RtspMessage.getCrlf());
        sb.append("Content-Length: ").append(sbCmdBuilder.length()).append(RtspMessage.getCrlf())
                .append(RtspMessage.getCrlf());
        sb.append(sbCmdBuilder).append(RtspMessage.getCrlf());
        sLog.info("HiSight-RTSP-Encap", "Send M4 request projection mode " + info.getProjectionMode());
        return sb.toString();
    }

    /**
     * 封装HisightFeature字段
     *
     * @param sbBuilder 报文内容
     * @param info      模块信息
     */
    private static void appendFeatureSet(StringBuilder sbBuilder, ParamInfo info) {
        // Writes one his_feature line. The entries come in the HashSet's iteration order, not in
        // the order they were added, and each is written through toString; the set {1, 3} gives
        // "input_feature_set=1, 3;".
        sbBuilder.append("his_feature").append(": ");
        sbBuilder.append("input_feature_set").append("=");
        // hasNext is checked again after next() to decide whether a separator follows the current
        // item.
        for (Iterator<Integer> it = info.getFeatureSet().iterator(); it.hasNext(); ) {
            String tmpStr = it.next().toString();
            sLog.info("HiSight-RTSP-Encap", "Encapsulate feature set " + tmpStr);
            sbBuilder.append(tmpStr);
            sbBuilder.append(it.hasNext() ? ", " : "");
        }
        sbBuilder.append(";").append(RtspMessage.getCrlf());
    }

    /**
     * outPutOk操作, 封装M5报文, 设置trigger method
     *
     * @param actionType     请求类型, 比如play; pause; stop; tear down
     * @param hisightVersion Hisight版本
     * @param sequence       序列号
     * @return set parameter M5命令
     */

    public static String buildTriggerActionRequest(ActionType actionType, double hisightVersion, int sequence) {
        String result = "";
        // A null action produces an empty string rather than a message.
        if (actionType == null) {
            sLog.error("HiSight-RTSP-Encap", "Encapsulate request action is null.");
            return result;
        }
        sLog.info("HiSight-RTSP-Encap", "Encapsulate action method in.");
        StringBuilder sb = new StringBuilder(16);

        sb.append("SET_PARAMETER rtsp://localhost/hisight").append(hisightVersion).append(" RTSP/1.0")
                .append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence));
        sb.append("Content-Type: text/parameters").append(RtspMessage.getCrlf());

        // The body is a single line; PLAY gives "his_trigger_method: PLAY" followed by CRLF.
        String content = "his_trigger_method" + ": " + actionType.action + RtspMessage.getCrlf();
        sb.append("Content-Length: ").append(content.length()).append(RtspMessage.getCrlf());
        sb.append(RtspMessage.getCrlf());
        sb.append(content).append(RtspMessage.getCrlf());
        sLog.info("HiSight-RTSP-Encap", "Sending M5 " + sb);
        result = sb.toString();
        return result;
    }

    /**
     * 用于封装get_parameter消息头, Sink用
     *
     * @param sequence 序列号
     * @return get_parameter的packet
     */
    public static String buildGetParameterHeader(int sequence, double hisightVersion) {
        // Returns only the start line and the Date and CSeq headers, with no Content headers and
        // no blank line, so it is only the beginning of a message.
        StringBuilder sb = new StringBuilder(16);
        sb.append("GET_PARAMETER rtsp://localhost/hisight").append(hisightVersion).append(" RTSP/1.0")
                .append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence));
        return sb.toString();
    }

    /**
     * 获取rtsp通用报文头, 包含date和cseq 字段
     *
     * @return rtsp 报文头(date field, cseq field)
     */
    private static String buildCommonHeaders(int sequence) {
        // Each of the two header lines ends in its own CRLF; no blank line is added, so the caller
        // either appends more headers or ends the header block itself.
        return "Date: " + getCurrentDate() + RtspMessage.getCrlf() + "CSeq: " + sequence
                + RtspMessage.getCrlf();
    }

    /**
     * 获取当前系统时间
     *
     * @return 当前系统时间
     */
    private static String getCurrentDate() {
        // The pattern writes the date, the 24-hour time, the AM/PM marker and the short weekday.
        // An English locale keeps the names the same on every device, and a new formatter is
        // created on each call because SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa EE",
                Locale.ENGLISH).format(new Date());
    }

    /**
     * 用于SINK封装回应命令
     *
     * @param msg      收到的报文
     * @param response 返回状态码字符串
     * @return 返回报文
     */

    public static String buildCommonResponse(RtspMessage msg, String response) {
        // get the cseq number from the message, if it exists
        String tempString = msg.getHeaders().get("cseq");
        // -1 marks a missing CSeq; the Cseq line is then left out of the reply, as it is for any
        // negative parsed value.
        int cseqString = -1;
        if (tempString != null) {
            cseqString = RtspMessage.parseIntField(tempString.trim());
        }

        StringBuilder sb = new StringBuilder(16);
        // Status line, Date, Server, the optional Cseq, then the blank line; this reply never has
        // a body.
        sb.append("RTSP/1.0 ").append(response).append(RtspMessage.getCrlf())
                .append("Date: ").append(getCurrentDate()).append(RtspMessage.getCrlf()).append("Server: localhost")
                .append(RtspMessage.getCrlf()).append((cseqString >= 0) ? "Cseq: " + cseqString + RtspMessage
                .getCrlf() : "")
                .append(RtspMessage.getCrlf());
        sLog.info("HiSight-RTSP-Encap", "Encapsulate common response " + sb);
        return sb.toString();
    }

    /**
     * 封装OPTION回复
     *
     * @param request 请求
     * @param code    状态码
     * @param rev     方法
     * @param fmt     格式
     * @return OPTION 回复
     */
    public static String buildOptionResponse(RtspMessage request, String code, String rev, String fmt) {
        // A null request produces an empty string instead of a reply.
        if (request == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The header value is passed to parseIntField as read, without the null check and trim
        // done in buildCommonResponse.
        int cseqString = RtspMessage.parseIntField(request.getHeaders().get("cseq"));
        sLog.info("HiSight-RTSP-Encap", "Encapsulate sink option response sequence id: " + cseqString);
        // Unlike the common response, there is no Date header. rev is written as given, followed
        // by one CRLF and the blank line that ends the message.
        sb.append("RTSP/1.0 ").append(code).append(RtspMessage.getCrlf())
                .append("Server: localhost").append(RtspMessage.getCrlf()).append((cseqString >= 0) ? "Cseq: "
                                                                                          + cseqString +
                                                                                          RtspMessage.getCrlf() : "")
                .append(rev).append(RtspMessage.getCrlf()).append(RtspMessage.getCrlf());
        String defaultResponse = sb.toString();
        sLog.info("HiSight-RTSP-Encap", "Sending defaultResponse: " + defaultResponse + "--------------");
        return defaultResponse;
    }

    /**
     * setup成功回复封装
     *
     * @param sequence  收到Setup携带的cseq
     * @param audioPort 音频端口
     * @param uibcPort  UIBC端口
     * @param vtpPort   rtcp端口
     * @return setup回复内容
     */

    public static String buildSetupResponse(int sequence, int audioPort, int uibcPort, int vtpPort) {
        // A CSeq of zero or less produces an empty string, so no reply is built.
        if (sequence <= 0) {
            return "";
        }
        // The audio port is sent as server_port. Ports 7000, 7001 and 7002 for vtp, audio and UIBC
        // give "Transport:
        // RTP/AVP/TCP;unicast;rtcp_port=7000;server_port=7001;remotectl_port=7002" plus CRLF.
        String transport = "Transport: RTP/AVP/TCP;unicast;" + "rtcp_port=" + vtpPort +
                ";server_port=" + audioPort
                + ";" + "remotectl_port=" + uibcPort + RtspMessage.getCrlf();
        // The length covers the whole transport line, including its ending, because that line is
        // the entire body.
        int length = transport.length();

        StringBuilder sbSrvResponse = new StringBuilder();
        sbSrvResponse.append("RTSP/1.0").append(" ").append("200 OK")
                .append(RtspMessage.getCrlf());
        sbSrvResponse.append("Date: ").append(getCurrentDate()).append(RtspMessage.getCrlf());
        sbSrvResponse.append("Server: localhost").append(RtspMessage.getCrlf());
        sbSrvResponse.append("Cseq: ").append(sequence).append(RtspMessage.getCrlf());
        sbSrvResponse.append("Content-Type: text/parameters").append(RtspMessage.getCrlf());
        sbSrvResponse.append("Content-Length: ").append(length).append(RtspMessage.getCrlf());
        sbSrvResponse.append(RtspMessage.getCrlf());
        sbSrvResponse.append(transport);
        sLog.info("HiSight-RTSP-Encap", "Sending setup response.");
        return sbSrvResponse.toString();
    }

    /**
     * send change event 命令, 封装M5报文, 设置消息提供给sink侧
     *
     * @param moduleId 消息来源模块id
     * @param event    事件类型
     * @param param    事件内容
     * @return set parameter M5命令 动作类型 URL
     */
    public static String buildEventChangeRequest(int moduleId, int event, String param, double hisightVersion,
                                                 int sequence) {
        // The body starts with the SEND_EVENT_CHANGE trigger, followed by module_id, event and
        // param lines. Module 3, event 5 and param "x" give "module_id: 3", "event: 5" and "param:
        // x"; a null param is sent as the text "null".
        sLog.info("HiSight-RTSP-Encap", "Encapsulate event change request method in.");
        StringBuilder sb = new StringBuilder(16);
        sb.append("SET_PARAMETER rtsp://localhost/hisight").append(hisightVersion).append(" RTSP/1.0")
                .append(RtspMessage.getCrlf());
        sb.append(buildCommonHeaders(sequence)).append("Content-Type: text/parameters")
                .append(RtspMessage.getCrlf());
        StringBuilder contentBuilder = new StringBuilder(16);
        contentBuilder.append("his_trigger_method").append(": ").append(ActionType.SEND_EVENT_CHANGE.action)
                .append(RtspMessage.getCrlf());
        contentBuilder.append("module_id:").append(" ").append(moduleId).append(RtspMessage.getCrlf());
        contentBuilder.append("event:").append(" ").append(event).append(RtspMessage.getCrlf());
        contentBuilder.append("param:").append(" ").append(param).append(RtspMessage.getCrlf());
        sb.append("Content-Length: ").append(contentBuilder.length()).append(RtspMessage.getCrlf());
        sb.append(RtspMessage.getCrlf());
        sb.append(contentBuilder).append(RtspMessage.getCrlf());
        sLog.info("HiSight-RTSP-Encap", "Sending event change request, module id " + moduleId + " event " + event);
        return sb.toString();
    }

    /**
     * RTSP动作类型
     */

    public enum ActionType {
        /**
         * set up方法
         */
        SETUP("SETUP"),

        /**
         * play 方法
         */
        PLAY("PLAY"),

        /**
         * pause方法
         */

        PAUSE("PAUSE"),

        /**
         * teardown 方法
         */
        TEARDOWN("TEARDOWN"),

        /**
         * video start方法
         */
        VIDEO_START("VIDEO_START"),

        /**
         * video stop方法
         */
        VIDEO_STOP("VIDEO_STOP"),

        /**
         * 通知sink方法
         */
        SEND_EVENT_CHANGE("SEND_EVENT_CHANGE");

        /**
         * The text sent after "his_trigger_method: "; for every constant it equals the constant's
         * own name.
         */
        String action;

        /**
         * Stores the wire text for the constant.
         */
        ActionType(String action) {
            this.action = action;
        }
    }
}
// CHECKSTYLE:ON
