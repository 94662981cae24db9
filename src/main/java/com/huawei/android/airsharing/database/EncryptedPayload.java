/*
 * Carries the ciphertext and IV from Encryptor to Decryptor, cloning arrays on every get and set
 * so callers cannot alter the stored bytes. Also holds two static lookup tables.
 */
package com.huawei.android.airsharing.database;

public class EncryptedPayload {
    private byte[] cipherText;
    private byte[] initVector;

    /**
     * Throws NullPointerException if called before the matching setter. Each setter also throws on
     * a null array.
     */
    public final byte[] getCipherText() {
        return this.cipherText.clone();
    }

    public final void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText.clone();
    }

    public final byte[] getIv() {
        return this.initVector.clone();
    }

    public final void setIv(byte[] initVector) {
        this.initVector = initVector.clone();
    }

    /**
     * Maps ids 0 to 15 to fixed names, so 9 gives CONNECTEDDURA. Any other id gives the empty
     * string.
     */
    public static String name(int nameId) {
        switch (nameId) {
            case 0:
                return "VERSION";
            case 1:
                return "MIRRORCNT";
            case 2:
                return "MIRACASTCNT";
            case 3:
                return "WELINKCNT";
            case 4:
                return "DLNACNT";
            case 5:
                return "HISIGHTCNT";
            case 6:
                return "CONNCNT";
            case 7:
                return "CONNSUCCCNT";
            case 8:
                return "CONNECTINGDURA";
            case 9:
                return "CONNECTEDDURA";
            case 10:
                return "PLAYCTRLCNT";
            case 11:
                return "PLAYCTRLSUCCCNT";
            case 12:
                return "PLAYCTRLDURA";
            case 13:
                return "REMOTECTRLCNT";
            case 14:
                return "REMOTECTRLSUCCCNT";
            case 15:
                return "REMOTECTRLDURA";
            default:
                return "";
        }
    }

    /**
     * Only 0 yields TEXT. Every other value, negatives included, yields INTEGER.
     */
    public static String getValueTypeName(int valueType) {
        return valueType == 0 ? "TEXT" : "INTEGER";
    }
}
