/*
 * Holds an error code, sub-code, indication text and a status value, and maps small indexes to
 * fixed upper-case field names. The holder is immutable once built, since it has getters but no
 * setters.
 */
package com.huawei.android.airsharing.database;

public class ErrorInfo {
    private String errorCode;
    private String indication;
    private String subErrorCode;
    private int status;

    /**
     * Leaves all three strings null and status 0.
     */
    public ErrorInfo() {
    }

    public ErrorInfo(final String errorCode, final String indication, final String subErrorCode, final int status) {
        this.errorCode = errorCode;
        this.indication = indication;
        this.subErrorCode = subErrorCode;
        this.status = status;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getIndication() {
        return indication;
    }

    public final String getSubErrorCode() {
        return subErrorCode;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Indexes 0 to 14 each return one fixed name. Any other index, including negative ones,
     * returns an empty string rather than throwing.
     */
    public static String name(int index) {
        String name = "";

        switch (index) {
            case 0:
                name = "ERRCODE";
                break;
            case 1:
                name = "SUBERRCODE";
                break;
            case 2:
                name = "INPUTCATEGORY";
                break;
            case 3:
                name = "INPUTTYPE";
                break;
            case 4:
                name = "SCREENHEIGHT";
                break;
            case 5:
                name = "SCREENWIDTH";
                break;
            case 6:
                name = "REMOTEHEIGHT";
                break;
            case 7:
                name = "REMOTEWIDTH";
                break;
            case 8:
                name = "ISSUPPORTUBIC";
                break;
            case 9:
                name = "ISSUPPORTGENERIC";
                break;
            case 10:
                name = "ISSUPPORTVENDOR";
                break;
            case 11:
                name = "VERSION";
                break;
            case 12:
                name = "APK";
                break;
            case 13:
                name = "DEVINFO";
                break;
            case 14:
                name = "WIFIINFO";
                break;
            default:
                break;
        }

        return name;
    }
}
