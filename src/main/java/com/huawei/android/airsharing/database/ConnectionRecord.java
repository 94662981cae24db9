/*
 * Converts connection history between database rows and in-memory records. fromCursor reads rows
 * from a cursor and decrypts each device id and name with a Decryptor and key. It deletes rows
 * older than the retention window through DataBaseManager and turns the remaining rows into
 * records. buildContentValues goes the other way: it encrypts a HiSightDevice's names into
 * ContentValues, with their IVs beside them, ready for insertion. Both methods store
 * lastConnectTime as whole seconds. A record holds it as a formatted local-time string, and two
 * records are equal when their device id and auth mode match.
 */
package com.huawei.android.airsharing.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.looper.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public final class ConnectionRecord {
    private static Logger sLog = Logger.getInstance();
    /**
     * Holds the time already formatted by setLastConnectTime as "yyyy-MM-dd HH:mm:ss", not an
     * epoch value.
     */
    private String lastConnectTime;
    /**
     * Filled from the scanDuration column, which buildContentValues fills from the device's
     * getConnectTime().
     */
    private long scanDuration;
    private String mDeviceId;
    private int authMode;
    private int recordId;
    private int mDeviceType;
    private int mDeviceSubType;
    private int connectionType;

    public ConnectionRecord(final String deviceId, final int authMode) {
        this.mDeviceId = deviceId;
        this.authMode = authMode;
    }

    /**
     * Returns a new list in every case and never null. An empty list comes back when an argument
     * is missing, or when any row's id or name fails to decrypt. In that case, records already
     * collected are discarded, but expired rows deleted earlier in the loop stay deleted.
     */
    static List fromCursor(final Cursor cursor, final Decryptor decryptor, final String encryptKey,
            final DataBaseManager dataBaseManager) {
        List records;

        if (cursor == null || decryptor == null || TextUtils.isEmpty(encryptKey)) {
            sLog.i("CastplusConnectionRecord", "keyAlias is empty " + TextUtils.isEmpty(encryptKey));
            records = new ArrayList(0);
        } else {
            records = new ArrayList();
            sLog.i("CastplusConnectionRecord", "dataBase cursor count is " + cursor.getCount());
            while (cursor.moveToNext()) {
                // Column indexes are fixed and match the order declared for
                // castplus_connect_records. Index 1 with IV 9 is the device id, and index 2 with
                // IV 10 is the device name.
                String deviceId = decryptor.decrypt(encryptKey, cursor.getBlob(1), cursor.getBlob(9));
                if (TextUtils.isEmpty(deviceId)) {
                    sLog.e("CastplusConnectionRecord", "decrypt deviceId is empty");
                    return new ArrayList(0);
                }

                String deviceName = decryptor.decrypt(encryptKey, cursor.getBlob(2), cursor.getBlob(10));
                if (TextUtils.isEmpty(deviceName)) {
                    sLog.e("CastplusConnectionRecord", "decrypt deviceName is empty");
                    return new ArrayList(0);
                }

                int recordId = cursor.getInt(0);
                int authMode = cursor.getInt(6);
                // The stored value is in seconds. The cast to long comes before the multiply so
                // that large values do not overflow int; for example, 2,000,000,000 × 1000 would
                // wrap as int arithmetic.
                long lastConnectTime = (long) cursor.getInt(8) * 1000;
                // records older than 180 days are deleted
                if (lastConnectTime + 15552000000L < System.currentTimeMillis()) {
                    // The window is 180 × 86,400,000 ms = 15,552,000,000 ms. An expired row is
                    // removed from the database and left out of the result.
                    dataBaseManager.deleteCastplusConnectionRecords(recordId);
                } else {
                    // recordId is set directly because no setter exists for it. The other columns
                    // go through package-private setters.
                    ConnectionRecord record = new ConnectionRecord(deviceId, authMode);
                    record.recordId = recordId;
                    record.setDeviceType(cursor.getInt(3));
                    record.setDeviceSubType(cursor.getInt(4));
                    record.setConnectionType(cursor.getInt(5));
                    record.setScanDuration(cursor.getInt(7));
                    record.setLastConnectTime(lastConnectTime);
                    records.add(record);
                }
            }
            sLog.i("CastplusConnectionRecord", "connection record size is " + records.size());
        }
        return records;
    }

    /**
     * Returns empty when the device, the encryptor or the key is missing, or when either
     * encryption yields no payload. Otherwise it returns values keyed by the
     * castplus_connect_records column names.
     */
    static Optional buildContentValues(final HiSightDevice hiSightDevice, final int authMode,
            final Encryptor encryptor, final String encryptKey) {
        Optional optional;

        if (hiSightDevice == null || encryptor == null || TextUtils.isEmpty(encryptKey)) {
            optional = Optional.empty();
        } else {
            // The deviceId column receives the encrypted display name, and deviceName receives the
            // encrypted device name.
            Optional deviceIdPack = encryptor.encryptText(encryptKey, hiSightDevice.getDisplayName());
            if (!deviceIdPack.isPresent()) {
                optional = Optional.empty();
            } else {
                Optional deviceNamePack = encryptor.encryptText(encryptKey, hiSightDevice.getDeviceName());
                if (!deviceNamePack.isPresent()) {
                    optional = Optional.empty();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("deviceId", ((EncryptedPayload) deviceIdPack.get()).getCipherText());
                    values.put("deviceName", ((EncryptedPayload) deviceNamePack.get()).getCipherText());
                    values.put("deviceType", hiSightDevice.getDeviceType());
                    values.put("deviceSubType", hiSightDevice.getDeviceSubtype());
                    values.put("connectionType", 0);
                    values.put("authMode", authMode);
                    values.put("scanDuration", hiSightDevice.getConnectTime());
                    // Seconds, not milliseconds, to match the ×1000 that fromCursor applies when
                    // reading the value back.
                    values.put("lastConnectTime", System.currentTimeMillis() / 1000);
                    // Each IV is stored beside its cipher text because fromCursor passes both to
                    // decrypt.
                    values.put("deviceIdIv", ((EncryptedPayload) deviceIdPack.get()).getIv());
                    values.put("deviceNameIv", ((EncryptedPayload) deviceNamePack.get()).getIv());
                    optional = Optional.of(values);
                }
            }
        }
        return optional;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getAuthMode() {
        return authMode;
    }

    final void setDeviceType(final int deviceType) {
        this.mDeviceType = deviceType;
    }

    final void setDeviceSubType(final int deviceSubType) {
        this.mDeviceSubType = deviceSubType;
    }

    final void setConnectionType(final int connectionType) {
        this.connectionType = connectionType;
    }

    final void setScanDuration(final long scanDuration) {
        this.scanDuration = scanDuration;
    }

    final void setLastConnectTime(final long timeStamp) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The output follows the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time = dateFormat.format(new Date(timeStamp));
        this.lastConnectTime = time;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equals;

        // Identity uses only the device id and auth mode, matching the unique(deviceId, authMode)
        // constraint on the table. hashCode hashes the same two fields.
        if (o instanceof ConnectionRecord) {
            ConnectionRecord castplusConnectionRecord = (ConnectionRecord) o;
            equals = (Objects.equals(mDeviceId, castplusConnectionRecord.mDeviceId) && Objects.equals(authMode,
                castplusConnectionRecord.authMode));
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDeviceId, authMode);
    }

    @Override
    public String toString() {
        // Leaves out the device id, so logging a record does not print it.
        return "CastplusConnectionRecord{" + "recordId=" + recordId + ", deviceType=" + mDeviceType
            + ", deviceSubType=" + mDeviceSubType + ", connectionType=" + connectionType + ", authMode=" + authMode
            + ", scanDuration=" + scanDuration + ", lastConnectTime=" + '\'' + lastConnectTime + '\'' + '}';
    }
}
