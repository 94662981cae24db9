/*
 * Keeps one writable SQLite database behind a process-wide singleton and offers blocking read and
 * write helpers for connection records, device IE entries, the castplus_connect_records table,
 * single-row KPI and performance counters, and pre-scan timestamps. Database reads and writes run
 * inside the shared LOCK monitor, and private helpers are called while it is already held, which
 * works because Java monitors are reentrant. Indications, addresses and udids are stored as
 * ciphertext plus a separate IV column through Encryptor and read back through Decryptor with the
 * same fixed key string. The upsert methods look for an existing row first and then branch to an
 * update or an insert; the KPI and performance tables are kept to one row written with id 1.
 * Caught failures are logged and turned into false, empty Optionals or empty collections.
 */
package com.huawei.android.airsharing.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.android.airsharing.event.report.ConnectionStatsEvent;
import com.huawei.android.airsharing.event.report.DataTransferEvent;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.HiSightSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataBaseManager {
    private static final String TAG = "DataBaseManager";

    private static final String ARG_IS_NULL = "args is null ";

    private static final String DATABASE_DISABLED = "database disabled.";

    private static final String DATABASE_IS_NULL = "database is null，contain null";

    private static final String DATABASE_ERROR = "query table pre_scan_result error.";

    private static final String QUERY_DATABASE_ERROR = "query database error.";

    /**
     * Created lazily by getInstance and then reused; nothing in this class resets it.
     */
    private static DataBaseManager sInstance;

    /**
     * Monitor guarding the queries and writes on mDatabase. Nested calls made while holding it,
     * such as addOrUpdateConnectionRcd reaching findConnectionRcd, re-enter it without blocking.
     */
    private static final Object LOCK = new Object();

    private DatabaseHelper mDbHelper;

    /**
     * Opened once in the constructor and never closed by this class, so most methods still check
     * that it is non-null and open before use.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Encryptor and Decryptor work as a pair: each value written with encryptText is stored as a
     * ciphertext column plus an IV column, and is read back by passing both blobs and the same
     * fixed key string to decrypt.
     */
    private Encryptor mEncryptor;

    private Decryptor mDecryptor;

    private DataBaseManager() {
        /* Do nothing */
    }

    /**
     * Opens the writable database eagerly, so the first getInstance call does that work on the
     * calling thread.
     */
    private DataBaseManager(Context context) {
        mDbHelper = new DatabaseHelper(context);
        mDatabase = mDbHelper.getWritableDatabase();
        mEncryptor = new Encryptor();
        mDecryptor = new Decryptor();
        Log.i(TAG, "DataBaseManager success.");
    }

    /**
     * Class-level synchronization stops two threads from building two managers; the context is
     * used only by the first call and ignored afterwards.
     */
    public static synchronized DataBaseManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataBaseManager(context);
        }
        return sInstance;
    }

    /**
     * True only when some row's decrypted value equals the indication exactly; a null indication
     * gives false.
     */
    public final boolean checkIfRcdExist(String indication) {
        return findConnectionRcd(indication).isPresent();
    }

    /**
     * Scans ConnectionRecordTable in lastConnTime order, decrypting each row's column 1 with the
     * IV from column 4 and comparing the plain text with indication; stored values are ciphertext
     * with per-row IVs, so matching is done in Java after decryption. The returned DeviceStatus
     * carries only the status and id.
     */
    private Optional findConnectionRcd(String indication) {
        if (indication == null) {
            return Optional.empty();
        }
        synchronized (LOCK) {
            Cursor cursor = null;
            // size starts at the page size so the loop runs at least once, and sum is the OFFSET
            // of the next page. With 250 rows the pages hold 100, 100 and 50, and the 50 ends the
            // loop; with exactly 200 rows a third query returns 0 rows and then the loop stops.
            int size = 100;
            int sum = 0;
            try {
                // Pages through the records 100 rows at a time
                while (size == 100) {
                    cursor = mDatabase.rawQuery(
                        "SELECT * FROM ConnectionRecordTable ORDER BY lastConnTime LIMIT ? OFFSET ?",
                        new String[] {String.valueOf(size), String.valueOf(sum)});
                    size = cursor.getCount();
                    sum += size;
                    while (cursor.moveToNext()) {
                        String decryptDevName = mDecryptor
                            .decrypt("com.huawei.android.airsharing.DataBaseManager",
                                cursor.getBlob(1), cursor.getBlob(4));
                        // An empty decryption result ends the whole search with no match instead
                        // of moving on to the next row.
                        if ("".equals(decryptDevName)) {
                            return Optional.empty();
                        }

                        if (indication.equals(decryptDevName)) {
                            DeviceStatus rcd = new DeviceStatus();
                            cursor.getBlob(0);
                            cursor.getBlob(1);
                            cursor.getBlob(4);
                            cursor.getString(2);
                            // Columns are read by position: column 3 gives the status and column 6
                            // the id that updateConnectionRcd later uses as its WHERE key.
                            rcd.setStatus(cursor.getInt(3));
                            rcd.setId(cursor.getInt(6));
                            Log.d(TAG, "getDeviceStatusById find specific device");
                            return Optional.of(rcd);
                        }
                    }

                    // Each page's cursor is closed before the next rawQuery reassigns the
                    // variable; the finally block closes only the last one, if a return or an
                    // exception left it open.
                    cursor.close();
                }
            } catch (SQLException e) {
                Log.e(TAG, "checkIfRcdExist error:" + e);
                return Optional.empty();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Re-encrypts both text fields into fresh payloads and rewrites the matching row, keyed by the
     * id findConnectionRcd returns. The devName columns receive the encrypted error code and
     * lastConnTime the sub error code from ErrorInfo. Returns true only when the update changed at
     * least one row; null info, a failed encryption or no matching row give false.
     */
    private boolean updateConnectionRcd(ErrorInfo info) {
        boolean result = false;
        if (info == null) {
            return false;
        }
        Log.d(TAG, "updateConnectionRcd enter.");
        synchronized (LOCK) {
            Optional optionalEncryptId = mEncryptor
                .encryptText("com.huawei.android.airsharing.DataBaseManager",
                    info.getIndication());
            if (!optionalEncryptId.isPresent()) {
                Log.d(TAG, "updateConnectionRcd, failed to encrypt indication.");
                return false;
            }
            Optional optionalEncryptDevName = mEncryptor
                .encryptText("com.huawei.android.airsharing.DataBaseManager",
                    info.getErrorCode());
            if (!optionalEncryptDevName.isPresent()) {
                Log.d(TAG, "updateConnectionRcd, failed to encrypt devName.");
                return false;
            }

            ContentValues values = new ContentValues();
            values.put("devName",
                ((EncryptedPayload) optionalEncryptDevName.get()).getCipherText());
            values.put("devNameIv", ((EncryptedPayload) optionalEncryptDevName.get()).getIv());
            values.put("indication", ((EncryptedPayload) optionalEncryptId.get()).getCipherText());
            values.put("indicationIv", ((EncryptedPayload) optionalEncryptId.get()).getIv());

            values.put("lastConnTime", info.getSubErrorCode());
            values.put("status", Integer.valueOf(info.getStatus()));
            // The id is found by decrypting stored rows; the freshly encrypted ciphertext cannot
            // be used to match them.
            Optional recordOptional = findConnectionRcd(info.getIndication());
            if (!recordOptional.isPresent()) {
                return false;
            }
            values.put("id", Integer.valueOf(((DeviceStatus) recordOptional.get()).getId()));
            try {
                int update = mDatabase.update("ConnectionRecordTable", values, "id = ?",
                    new String[] {String.valueOf(((DeviceStatus) recordOptional.get()).getId())});
                Log.d(TAG, "updateConnectionRcd end, rowChg=" + update);
                if (update != 0) {
                    result = true;
                }
            } catch (SQLException e) {
                Log.e(TAG, "update error:" + e);
                return false;
            }
        }
        return result;
    }

    /**
     * Appends a new connection row inside a transaction. The transaction is opened before the
     * encryption steps, so an encryption failure returns from inside try and the finally ends the
     * transaction without marking it successful, leaving nothing written.
     */
    private boolean insertConnectionRcd(ErrorInfo info) {
        if (info == null) {
            return false;
        }
        Log.d(TAG, "insertConnectionRcd enter.");
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                return false;
            }
            try {
                mDatabase.beginTransaction();
                Optional optionalEncryptId = mEncryptor
                    .encryptText("com.huawei.android.airsharing.DataBaseManager",
                        info.getIndication());
                if (!optionalEncryptId.isPresent()) {
                    Log.d(TAG, "updateConnectionRcd, failed to encrypt encryptId.");
                    return false;
                }
                Optional optionalEncryptDevName = mEncryptor
                    .encryptText("com.huawei.android.airsharing.DataBaseManager",
                        info.getErrorCode());
                if (!optionalEncryptDevName.isPresent()) {
                    Log.d(TAG, "updateConnectionRcd, failed to encrypt devName.");
                    return false;
                }

                // The seven placeholders bind in column-list order; id is bound as null, leaving
                // its value to the table definition.
                mDatabase.execSQL(
                    "INSERT INTO ConnectionRecordTable ("
                        + "devName, indication, lastConnTime, status, indicationIv, devNameIv, "
                        + "id) VALUES(?,?,?,?,?,?,?)",
                    new Object[] {
                        ((EncryptedPayload) optionalEncryptDevName.get()).getCipherText(),
                        ((EncryptedPayload) optionalEncryptId.get()).getCipherText(),
                        info.getSubErrorCode(), info.getStatus(),
                        ((EncryptedPayload) optionalEncryptId.get()).getIv(),
                        ((EncryptedPayload) optionalEncryptDevName.get()).getIv(), null});
                mDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "insertConnectionRcd error:" + e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }
            Log.d(TAG, "insertConnectionRcd end.");
            return true;
        }
    }

    /**
     * Upsert entry point: a row whose decrypted indication matches is updated in place, otherwise
     * a new one is inserted. Null info skips the lookup and reaches insertConnectionRcd, which
     * returns false for it. The existence check and the write run under one hold of LOCK, so no
     * other caller of this class can insert the same indication between them; on the update path
     * the table is scanned twice.
     */
    public final boolean addOrUpdateConnectionRcd(ErrorInfo info) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.d(TAG, "(mDatabase == null) || (!mDatabase.isOpen())");
                return false;
            }
            boolean isExsit = false;
            if (info != null) {
                isExsit = checkIfRcdExist(info.getIndication());
            }
            if (isExsit) {
                Log.d(TAG, "checkIfRcdExist=true");
                return updateConnectionRcd(info);
            } else {
                Log.d(TAG, "checkIfRcdExist=false");
                return insertConnectionRcd(info);
            }
        }
    }

    /**
     * Sorts by lastConnTime DESC and decrypts only the first row, using the same column 1 and IV
     * column 4 pair that findConnectionRcd compares. Returns null when the table is empty or the
     * query throws SQLException.
     */
    public final String getLastConnectedIndication() {
        synchronized (LOCK) {
            Cursor cursor = null;
            try {
                cursor = mDatabase
                    .query("ConnectionRecordTable", null, null, null, null, null,
                        "lastConnTime DESC");
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    String indication = mDecryptor
                        .decrypt("com.huawei.android.airsharing.DataBaseManager",
                            cursor.getBlob(1), cursor.getBlob(4));
                    return indication;
                }
            } catch (SQLException e) {
                Log.e(TAG, "checkIfRcdExist error:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Returns 0 both for a null indication and when no row matches, so a caller cannot tell a
     * missing record from a stored status of 0.
     */
    public final int getDeviceStatus(String indication) {
        int status = 0;
        if (indication != null) {
            Optional deviceStatusOpt = findConnectionRcd(indication);
            if (deviceStatusOpt.isPresent()) {
                status = ((DeviceStatus) deviceStatusOpt.get()).getStatus();
            }
        }
        return status;
    }

    /**
     * Stores one IE entry taken from a map keyed by the literal strings "0x01", "0x02", "0x30",
     * "0x31" and "0x42"; absent keys become null columns. The address and the "0x02" value are
     * encrypted with their IVs, and the other values are stored as plain text. Returns false for
     * null arguments, an empty "0x02" or "0x42" value, no database, or a failed encryption; once
     * those checks pass it returns true.
     */
    public final boolean recordHwIE(String address, Map<String, String> map) {
        boolean result;
        if (address == null || map == null) {
            Log.d(TAG, ARG_IS_NULL);
            return false;
        }
        String device = null;
        if (map.containsKey("0x01")) {
            device = map.get("0x01");
        }

        String udid = null;
        if (map.containsKey("0x02")) {
            udid = map.get("0x02");
        }

        String product = null;
        if (map.containsKey("0x30")) {
            product = map.get("0x30");
        }

        String manu = null;
        if (map.containsKey("0x31")) {
            manu = map.get("0x31");
        }

        String capability = null;
        if (map.containsKey("0x42")) {
            capability = map.get("0x42");
        }
        // TextUtils.isEmpty treats null and "" alike, so a key that is present but mapped to an
        // empty string is rejected too.
        if (TextUtils.isEmpty(udid) || TextUtils.isEmpty(capability)) {
            Log.i(TAG, "udid or capability is null");
            return false;
        }
        synchronized (LOCK) {
            if (mDatabase == null) {
                Log.i(TAG, "record，database is null");
                return false;
            }
            long oldTime = System.currentTimeMillis();
            Optional optionalEncryptId = mEncryptor
                .encryptText("com.huawei.android.airsharing.DataBaseManager", address);
            if (!optionalEncryptId.isPresent()) {
                return false;
            }
            Optional optionalEncryptUdid = mEncryptor
                .encryptText("com.huawei.android.airsharing.DataBaseManager", udid);
            if (!optionalEncryptUdid.isPresent()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("id", ((EncryptedPayload) optionalEncryptId.get()).getCipherText());
            values.put("idIv", ((EncryptedPayload) optionalEncryptId.get()).getIv());
            values.put("device", device);
            values.put("udid", ((EncryptedPayload) optionalEncryptUdid.get()).getCipherText());
            values.put("udidIv", ((EncryptedPayload) optionalEncryptUdid.get()).getIv());
            values.put("product", product);
            values.put("manu", manu);
            values.put("capability", capability);

            // getIeCount counts every row of IETable whatever the address and returns -1 when
            // there are none. Once any row exists, later calls update the row with lineId 1
            // instead of adding rows; an empty address also yields -1 and takes the insert branch.
            if (getIeCount(address) > 0) {
                String[] ieLineId = new String[] {"1"};
                // The changed-row count is widened to long and used only in the log line.
                long rowId = (long) mDatabase
                    .update("IETable", values, "lineId=?", ieLineId);
                long newTime = System.currentTimeMillis();
                Log.i(TAG, "update all device, recordHwIE update device rowId is "
                    + rowId + ", time(ms):" + (newTime - oldTime));
                result = true;
            } else {
                mDatabase.insert("IETable", null, values);
                long newTime = System.currentTimeMillis();
                Log.i(TAG, "insert capability, time(ms):" + (newTime - oldTime));
                result = true;
            }
        }
        return result;
    }

    /**
     * Rebuilds the map shape that recordHwIE consumed: each row becomes a string map holding the
     * decrypted address under "address", the decrypted udid under "0x02" and the plain columns
     * under their original keys, and the outer map is keyed by that address. Rows that decrypt to
     * the same address overwrite one another, so the last one read wins. Returns an empty map when
     * the database is missing or the table has no rows.
     */
    public final Map readHwIE() {
        Map<String, Map> map;
        synchronized (LOCK) {
            if (mDatabase == null) {
                Log.e(TAG, "read，database is null");
                return new HashMap(0);
            }
            long oldTime = System.currentTimeMillis();
            map = new HashMap();
            Cursor cursor = mDatabase
                .query("IETable", null, null, null, null, null, null);

            if (cursor.getCount() == 0) {
                Log.d(TAG, "record count is " + cursor.getCount());
                cursor.close();
                return map;
            }

            if (cursor.moveToFirst()) {
                Log.i(TAG, "readHwIE has data " + cursor.getCount());
                do {
                    // Columns are looked up by name here, unlike the position-based reads of
                    // ConnectionRecordTable.
                    byte[] idByte = cursor.getBlob(cursor.getColumnIndex("id"));
                    byte[] udidByte = cursor.getBlob(cursor.getColumnIndex("udid"));
                    Map<String, String> infos = new HashMap();
                    infos.put("address", mDecryptor
                        .decrypt("com.huawei.android.airsharing.DataBaseManager", idByte,
                            cursor.getBlob(cursor.getColumnIndex("idIv"))));

                    infos.put("0x02", mDecryptor
                        .decrypt("com.huawei.android.airsharing.DataBaseManager", udidByte,
                            cursor.getBlob(cursor.getColumnIndex("udidIv"))));
                    infos.put("0x01", cursor.getString(cursor.getColumnIndex("device")));
                    infos.put("0x30", cursor.getString(cursor.getColumnIndex("product")));
                    infos.put("0x31", cursor.getString(cursor.getColumnIndex("manu")));
                    infos.put("0x42", cursor.getString(cursor.getColumnIndex("capability")));

                    map.put(infos.get("address"), infos);
                    // Elapsed time is measured from before the query, so each logged value is
                    // cumulative over the rows read so far.
                    long newTime = System.currentTimeMillis();
                    Log.i(TAG, "read capability, time(ms):" + (newTime - oldTime));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    /**
     * Returns -1 for a missing database, an empty addr or an empty table, and otherwise the total
     * row count of IETable; addr is only tested for emptiness and does not filter the query. The
     * mDatabase check runs before LOCK is taken.
     */
    private int getIeCount(String addr) {
        if (mDatabase == null || TextUtils.isEmpty(addr)) {
            Log.e(TAG, DATABASE_IS_NULL);
            return -1;
        }

        synchronized (LOCK) {
            Cursor cursor = mDatabase
                .query("IETable", null, null, null, null, null, null);
            try {
                Log.i(TAG, "record count is " + cursor.getCount());
                if (cursor.getCount() <= 0) {
                    return -1;
                }
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Each argument narrows the query only when it is positive or true: authMode > 0 adds an
     * authMode filter, recent orders newest first, and maxCount > 0 adds a LIMIT. For example (2,
     * true, 1) queries "authMode=?" with "2", ordered "lastConnectTime desc", limit "1", which is
     * how addCastplusConnectionRecord reads its row back. ConnectionRecord.fromCursor decodes the
     * rows and receives the decryptor, the key string and this manager.
     */
    public final List getCastplusConnectionRecords(int authMode, boolean recent, int maxCount) {
        List recordList;
        synchronized (LOCK) {
            if (mDatabase == null) {
                Log.e(TAG, "getCastplusConnectionRecords failed, database is null");
                return new ArrayList(0);
            }

            String selection = null;
            String[] selectionArgs = null;
            if (authMode > 0) {
                selection = "authMode=?";
                selectionArgs = new String[] {String.valueOf(authMode)};
            }

            String orderBy = "lastConnectTime";
            if (recent) {
                orderBy = "lastConnectTime" + " desc";
            }

            String limit = null;
            if (maxCount > 0) {
                limit = String.valueOf(maxCount);
            }
            // try-with-resources closes the cursor even when fromCursor throws; only SQLException
            // is turned into an empty list.
            try (Cursor cursor = mDatabase
                .query("castplus_connect_records", null, selection, selectionArgs, null,
                    null, orderBy, limit)) {
                recordList = ConnectionRecord.fromCursor(cursor, mDecryptor,
                    "com.huawei.android.airsharing.DataBaseManager", DataBaseManager.this);
            } catch (SQLException e) {
                Log.e(TAG, "getCastplusConnectionRecords failed, occurs exception");
                recordList = new ArrayList();
            }
        }

        return recordList;
    }

    /**
     * A recordId of zero or less leaves the where clause null, and SQLiteDatabase.delete then
     * removes every row of castplus_connect_records. A positive id deletes only the rows with that
     * _id.
     */
    public final void deleteCastplusConnectionRecords(int recordId) {
        synchronized (LOCK) {
            if (mDatabase == null) {
                Log.e(TAG, "deleteCastplusConnectionRecords failed, database is null");
                return;
            }

            String whereClause = null;
            String[] whereArgs = null;
            if (recordId > 0) {
                whereClause = "_id=?";
                whereArgs = new String[] {"" + recordId};
            }
            try {
                int rowsAffected = mDatabase.delete("castplus_connect_records", whereClause,
                    whereArgs);
                Log.d(TAG, "deleteCastplusConnectionRecords:" + (rowsAffected > 0));
            } catch (SQLException e) {
                Log.e(TAG, "deleteCastplusConnectionRecords failed, occurs exception");
            }
        }
    }

    /**
     * Refreshes a stored record from the live device. Under ConnectionRecord.equals, the record
     * must equal one rebuilt from the device's display name and the record's authMode; otherwise
     * the call fails without writing, which keeps one device's data out of another device's row.
     * After a successful update the in-memory record is brought in line with the device, so
     * callers see the new values without reading them again.
     */
    public final boolean updateCastplusConnectionRecord(HiSightDevice hiSightDevice,
        ConnectionRecord connectionRecord) {
        synchronized (LOCK) {
            if (mDatabase == null || hiSightDevice == null || connectionRecord == null) {
                Log.e(TAG,
                    "updateCastplusConnectionRecord failed, database or device "
                        + "or connection record is null");
                return false;
            }

            ConnectionRecord sourceRecord = new ConnectionRecord(hiSightDevice.getDisplayName(),
                connectionRecord.getAuthMode());
            if (!sourceRecord.equals(connectionRecord)) {
                Log.e(TAG, "updateCastplusConnectionRecord failed, not the same record");
                return false;
            }

            try {
                Optional operResult = ConnectionRecord
                    .buildContentValues(hiSightDevice, connectionRecord.getAuthMode(), mEncryptor,
                        "com.huawei.android.airsharing.DataBaseManager");
                if (!operResult.isPresent()) {
                    Log.e(TAG, "updateCastplusConnectionRecord failed, build values error");
                    return false;
                }

                // The row is addressed by the record's own id, not by a search on the device.
                int rowsAffected = mDatabase.update("castplus_connect_records",
                    (ContentValues) operResult.get(), "_id=?",
                    new String[] {"" + connectionRecord.getRecordId()});
                boolean result = rowsAffected > 0;
                Log.i(TAG, "updateCastplusConnectionRecord:" + result);
                if (result) {
                    hiSightDevice.getDeviceName();
                    connectionRecord.setDeviceType(hiSightDevice.getDeviceType());
                    connectionRecord.setDeviceSubType(hiSightDevice.getDeviceSubtype());
                    // Connection type is set to 0 whatever the device reports.
                    connectionRecord.setConnectionType(0);
                    connectionRecord
                        .setScanDuration(hiSightDevice.getConnectTime());
                    // The stored lastConnectTime is multiplied by 1000 for the in-memory record,
                    // so a stored 1700000000 becomes 1700000000000 ms; when the built values carry
                    // no such entry, the current time in milliseconds is used instead.
                    Long lastConnectTime = ((ContentValues) operResult.get())
                        .getAsLong("lastConnectTime");
                    connectionRecord.setLastConnectTime(lastConnectTime == null ?
                        System.currentTimeMillis() : 1000L * lastConnectTime.longValue());
                }
                return result;
            } catch (SQLException e) {
                Log.e(TAG, "updateCastplusConnectionRecord failed, occurs exception");
                return false;
            }
        }
    }

    /**
     * Inserts a new record for the device and returns it as read back from the table, so the
     * caller gets the stored row with its id and decoded fields. Returns empty for a null device
     * or database, a failed value build, a failed insert, or an empty read-back.
     */
    public final Optional addCastplusConnectionRecord(HiSightDevice hiSightDevice, int authMode) {
        synchronized (LOCK) {
            if (mDatabase == null || hiSightDevice == null) {
                Log.e(TAG, "addCastplusConnectionRecord failed, database "
                    + "or connect device is null");
                return Optional.empty();
            }

            Optional operResult = ConnectionRecord
                .buildContentValues(hiSightDevice, authMode, mEncryptor,
                    "com.huawei.android.airsharing.DataBaseManager");
            if (!operResult.isPresent()) {
                return Optional.empty();
            }

            // SQLiteDatabase.insert returns -1 on failure, and the > -1 test maps that case to
            // false.
            boolean result = mDatabase.insert("castplus_connect_records", null,
                (ContentValues) operResult.get()) > -1L;
            Log.i(TAG, "addCastplusConnectionRecord:" + result);
            if (!result) {
                return Optional.empty();
            }

            // The read-back takes the newest row for this authMode by lastConnectTime; the nested
            // call re-enters LOCK, so no other writer using this class can run between the insert
            // and the read.
            List recordList = getCastplusConnectionRecords(authMode, true, 1);
            if (recordList.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(recordList.get(0));
        }
    }

    /**
     * Empties KpiStatTable; the next addOrUpdateKpiStatRecord then finds no id 1 row and inserts a
     * fresh one.
     */
    public final boolean deleteKpiStatRecord() {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "deleteKpiStatRecord database error.");
                return false;
            }
            try {
                mDatabase.delete("KpiStatTable", null, null);
            } catch (SQLException e) {
                Log.e(TAG, "deleteKpiStatRecord error:SQLException");
                return false;
            }
            return true;
        }
    }

    /**
     * Looks for the single stats row by matching id with LIKE against "1". The table name is
     * concatenated into the SQL, so it must be one of the fixed table names the callers pass.
     */
    private boolean checkIfKpiStatRecordExist(String tableName) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "checkIfKpiStatRecordExist database error.");
                return false;
            }
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery("SELECT * FROM " + tableName
                    + " where id like ?", new String[] {"1"});
                int count = cursor.getCount();
                if (count > 0) {
                    return true;
                }
                return false;
            } catch (SQLException e) {
                Log.e(TAG, "checkIfKpiStatRecordExist SQLException");
                return false;
            } catch (IllegalStateException e) {
                Log.e(TAG, "checkIfKpiStatRecordExist IllegalStateException");
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Writes the record time, the current protocol version and the counters into the id 1 row,
     * naming each counter column through EncryptedPayload.name. Returns false when no row matched;
     * addOrUpdateKpiStatRecord checks that the row exists before calling this.
     */
    private boolean updateKpiStatRecord(ConnectionStatsEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "updateKpiStatRecord database error.");
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("lastUploadTime", event.getRecordTime());
            values.put("VERSION", String.valueOf(HiSightSession.getProtocolVersion()));
            // The loop starts at index 1 and stops before 16, so the column for counter 0 keeps
            // the value it already holds on update.
            for (int index = 1; index < 16; index++) {
                values.put(EncryptedPayload.name(index), Integer.valueOf(event.getCounter(index)));
            }
            try {
                int rowsChg = mDatabase
                    .update("KpiStatTable", values, "id like ?", new String[] {"1"});
                if (rowsChg == 0) {
                    Log.e(TAG, "updateKpiStatRecord update failed.");
                    return false;
                }
                return true;
            } catch (SQLException e) {
                Log.e(TAG, "updateKpiStatRecord error:SQLException");
                return false;
            }
        }
    }

    /**
     * Inserts the whole row by position, so the order of the bound values must match the table's
     * column order. The transaction is ended in finally, and a caught SQLException returns false
     * with nothing committed.
     */
    private boolean insertKpiStatRecord(ConnectionStatsEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "insertKpiStatRecord database error.");
                return false;
            }
            try {
                mDatabase.beginTransaction();
                StringBuffer values = new StringBuffer();
                // The loop adds 17 " ?," and the tail adds one more " ?", giving 18 placeholders
                // for id 1, the record time and counters 0 to 15.
                for (int index = 0; index < 17; index++) {
                    values.append(" ?,");
                }
                String rawSql = "INSERT INTO KpiStatTable VALUES(" + values.toString() + " ?)";
                mDatabase.execSQL(rawSql,
                    new Object[] {
                        Integer.valueOf(1), event.getRecordTime(),
                        Integer.valueOf(event.getCounter(0)), Integer.valueOf(event.getCounter(1)),
                        Integer.valueOf(event.getCounter(2)), Integer.valueOf(event.getCounter(3)),
                        Integer.valueOf(event.getCounter(4)), Integer.valueOf(event.getCounter(5)),
                        Integer.valueOf(event.getCounter(6)), Integer.valueOf(event.getCounter(7)),
                        Integer.valueOf(event.getCounter(8)), Integer.valueOf(event.getCounter(9)),
                        Integer.valueOf(event.getCounter(10)), Integer.valueOf(event.getCounter(11)),
                        Integer.valueOf(event.getCounter(12)), Integer.valueOf(event.getCounter(13)),
                        Integer.valueOf(event.getCounter(14)), Integer.valueOf(event.getCounter(15))
                    });
                mDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "insertKpiStatRecord SQLException");
                return false;
            } finally {
                mDatabase.endTransaction();
            }
            return true;
        }
    }

    /**
     * Keeps KpiStatTable at one row: it updates the id 1 row when that row exists and inserts it
     * otherwise. Both branches check the database and event again under the same reentrant lock.
     */
    public final boolean addOrUpdateKpiStatRecord(ConnectionStatsEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "addOrUpdateKpiStatRecord error.");
                return false;
            }
            if (checkIfKpiStatRecordExist("KpiStatTable")) {
                return updateKpiStatRecord(event);
            } else {
                return insertKpiStatRecord(event);
            }
        }
    }

    /**
     * Loads the stored counters into the object that ConnectionStatsEvent.getInstance returns and
     * then returns that object. An empty result means only that the database is unavailable or
     * there is no event instance; a null cursor or a caught exception still returns the event as
     * it stands.
     */
    public final Optional queryKpiStatRecord() {
        int count = 0;
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "queryKpiStatRcd database error.");
                return Optional.empty();
            }
            ConnectionStatsEvent event = ConnectionStatsEvent.getInstance();
            if (event == null) {
                return Optional.empty();
            }
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery("SELECT * FROM KpiStatTable", null);
                if (cursor == null) {
                    Log.e(TAG, QUERY_DATABASE_ERROR);
                    return Optional.of(event);
                }
                // Only the first row is used; a second row is logged and ends the loop. Within
                // that row, only indices whose value type name is "INTEGER" are copied into the
                // event.
                while (cursor.moveToNext()) {
                    count++;
                    if (count > 1) {
                        Log.e(TAG, "more than one record error. use first record.");
                        break;
                    }
                    event.setRecordTime(
                        cursor.getString(cursor.getColumnIndex("lastUploadTime")));
                    for (int index = 0; index < 16; index++) {
                        if ("INTEGER".equals(EncryptedPayload.getValueTypeName(index))) {
                            event.setCounter(index,
                                cursor.getInt(cursor.getColumnIndex(EncryptedPayload.name(index))));
                        }
                    }
                }
                // With no stored row, the event's record time is refreshed instead of loaded.
                if (count == 0) {
                    event.updateRecordTime();
                }
                return Optional.of(event);
            } catch (SQLException e) {
                Log.e(TAG, "queryKpiStatRcd SQLException");
                return Optional.of(event);
            } catch (IllegalStateException e) {
                Log.e(TAG, "queryKpiStatRcd IllegalStateException");
                return Optional.of(event);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Empties PerfStatTable so the next addOrUpdatePerfStatRecord inserts a fresh id 1 row.
     */
    public final boolean deletePerfStatRecord() {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "deleteKpiStatRecord database error.");
                return false;
            }
            try {
                mDatabase.delete("PerfStatTable", null, null);
            } catch (SQLException e) {
                Log.e(TAG, "deletePerfStatRecord error:SQLException");
                return false;
            }
            return true;
        }
    }

    /**
     * Same id 1 LIKE check as checkIfKpiStatRecordExist, run against the performance table;
     * tableName is concatenated into the SQL.
     */
    private boolean checkIfPerfStatRecordExist(String tableName) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "checkIfPerfStatRecordExist database error.");
                return false;
            }
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery("SELECT * FROM " + tableName
                    + " where id like ?", new String[] {"1"});
                int count = cursor.getCount();
                if (count > 0) {
                    return true;
                }
                return false;
            } catch (SQLException e) {
                Log.e(TAG, "checkIfPerfStatRecordExist SQLException");
                return false;
            } catch (IllegalStateException e) {
                Log.e(TAG, "checkIfPerfStatRecordExist IllegalStateException");
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Column names are built as Encryptor.name(category) followed by the level number, for three
     * categories of Encryptor.getLevelLimit(category) levels each. queryPerfStatRecord uses the
     * same naming scheme, so the two must stay in step with the table. Returns false when no row
     * with id 1 matched.
     */
    private boolean updatePerfStatRecord(DataTransferEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "updatePerfStatRecord database error.");
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("lastUploadTime", event.getRecordTime());
            for (int category = 0; category < 3; category++) {
                String fieldName = Encryptor.name(category);
                for (int level = 0; level < Encryptor.getLevelLimit(category); level++) {
                    values.put(fieldName + level, Integer.valueOf(event.getCount(category, level)));
                }
            }
            try {
                int rowsChg = mDatabase
                    .update("PerfStatTable", values, "id like ?", new String[] {"1"});
                if (rowsChg == 0) {
                    Log.e(TAG, "updateKpiStatRecord update failed.");
                    return false;
                }
                return true;
            } catch (SQLException e) {
                Log.e(TAG, "updateKpiStatRecord error:SQLException");
                return false;
            }
        }
    }

    /**
     * Inserts the whole performance row by position inside a transaction: id 1, the record time,
     * then the counts for category 0 levels 0 to 9, category 1 levels 0 to 19 and category 2
     * levels 0 to 9.
     */
    private boolean insertPerfStatRecord(DataTransferEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "insertKpiStatRecord database error.");
                return false;
            }
            try {
                mDatabase.beginTransaction();
                StringBuffer values = new StringBuffer();
                // 41 " ?," plus the tail " ?" make 42 placeholders: 2 for id and time plus 10 + 20
                // + 10 = 40 counts. The level counts are written out here, so a change to
                // Encryptor.getLevelLimit also needs this list and this loop bound changed.
                for (int index = 0; index < 41; index++) {
                    values.append(" ?,");
                }
                String rawSql = "INSERT INTO PerfStatTable VALUES(" + values.toString() + " ?)";
                mDatabase.execSQL(rawSql,
                    new Object[] {
                        Integer.valueOf(1), event.getRecordTime(),
                        Integer.valueOf(event.getCount(0, 0)),
                        Integer.valueOf(event.getCount(0, 1)),
                        Integer.valueOf(event.getCount(0, 2)),
                        Integer.valueOf(event.getCount(0, 3)),
                        Integer.valueOf(event.getCount(0, 4)),
                        Integer.valueOf(event.getCount(0, 5)),
                        Integer.valueOf(event.getCount(0, 6)),
                        Integer.valueOf(event.getCount(0, 7)),
                        Integer.valueOf(event.getCount(0, 8)),
                        Integer.valueOf(event.getCount(0, 9)),
                        Integer.valueOf(event.getCount(1, 0)),
                        Integer.valueOf(event.getCount(1, 1)),
                        Integer.valueOf(event.getCount(1, 2)),
                        Integer.valueOf(event.getCount(1, 3)),
                        Integer.valueOf(event.getCount(1, 4)),
                        Integer.valueOf(event.getCount(1, 5)),
                        Integer.valueOf(event.getCount(1, 6)),
                        Integer.valueOf(event.getCount(1, 7)),
                        Integer.valueOf(event.getCount(1, 8)),
                        Integer.valueOf(event.getCount(1, 9)),
                        Integer.valueOf(event.getCount(1, 10)),
                        Integer.valueOf(event.getCount(1, 11)),
                        Integer.valueOf(event.getCount(1, 12)),
                        Integer.valueOf(event.getCount(1, 13)),
                        Integer.valueOf(event.getCount(1, 14)),
                        Integer.valueOf(event.getCount(1, 15)),
                        Integer.valueOf(event.getCount(1, 16)),
                        Integer.valueOf(event.getCount(1, 17)),
                        Integer.valueOf(event.getCount(1, 18)),
                        Integer.valueOf(event.getCount(1, 19)),
                        Integer.valueOf(event.getCount(2, 0)),
                        Integer.valueOf(event.getCount(2, 1)),
                        Integer.valueOf(event.getCount(2, 2)),
                        Integer.valueOf(event.getCount(2, 3)),
                        Integer.valueOf(event.getCount(2, 4)),
                        Integer.valueOf(event.getCount(2, 5)),
                        Integer.valueOf(event.getCount(2, 6)),
                        Integer.valueOf(event.getCount(2, 7)),
                        Integer.valueOf(event.getCount(2, 8)),
                        Integer.valueOf(event.getCount(2, 9))
                    });
                mDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, "insertKpiStatRecord SQLException");
                return false;
            } finally {
                mDatabase.endTransaction();
            }
            return true;
        }
    }

    /**
     * The same one-row upsert as addOrUpdateKpiStatRecord, for DataTransferEvent counts.
     */
    public final boolean addOrUpdatePerfStatRecord(DataTransferEvent event) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || event == null) {
                Log.e(TAG, "addOrUpdatePerfStatRecord error.");
                return false;
            }
            if (checkIfPerfStatRecordExist("PerfStatTable")) {
                return updatePerfStatRecord(event);
            } else {
                return insertPerfStatRecord(event);
            }
        }
    }

    /**
     * Mirrors queryKpiStatRecord for the object DataTransferEvent.getInstance returns. The first
     * row's record time and every category and level count are copied into it, an empty table
     * refreshes its record time instead, and errors still return the event.
     */
    public final Optional queryPerfStatRecord() {
        int count = 0;
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, "queryPerfStatRcd database error.");
                return Optional.empty();
            }
            DataTransferEvent event = DataTransferEvent.getInstance();
            if (event == null) {
                return Optional.empty();
            }
            Cursor cursor = null;
            try {
                cursor = mDatabase.rawQuery("SELECT * FROM PerfStatTable", null);
                if (cursor == null) {
                    Log.e(TAG, QUERY_DATABASE_ERROR);
                    return Optional.of(event);
                }
                while (cursor.moveToNext()) {
                    count++;
                    if (count > 1) {
                        Log.e(TAG, "more than one record error. use first record.");
                        break;
                    }
                    event.setRecordTime(
                        cursor.getString(cursor.getColumnIndex("lastUploadTime")));
                    for (int category = 0; category < 3; category++) {
                        String fieldName = Encryptor.name(category);
                        for (int level = 0; level < Encryptor.getLevelLimit(category); level++) {
                            event.setCount(category, level,
                                cursor.getInt(cursor.getColumnIndex(fieldName + level)));
                        }
                    }
                }
                if (count == 0) {
                    event.updateRecordTime();
                }
                return Optional.of(event);
            } catch (SQLException e) {
                Log.e(TAG, "queryPerfStatRcd SQLException");
                return Optional.of(event);
            } catch (IllegalStateException e) {
                Log.e(TAG, "queryPerfStatRcd IllegalStateException");
                return Optional.of(event);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Reads every pre_scan_result row into a map from the int in column 0 to the long in column 1;
     * duplicate keys keep the last row read. Errors are logged and whatever was read before the
     * failure is returned, so the map may be partial or empty but is never null.
     */
    public final Map getPreScanResult() {
        Map<Integer, Long> map = new HashMap();
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                Log.e(TAG, DATABASE_ERROR);
                return map;
            }

            try (Cursor cursor = mDatabase.rawQuery("SELECT * FROM pre_scan_result", null)) {
                if (cursor == null || cursor.getCount() <= 0) {
                    Log.e(TAG, "query table pre_scan_result error or table is null.");
                    return map;
                }
                // HashMap.put replaces any earlier value for the same key, so the table's row
                // order decides which value survives.
                while (cursor.moveToNext()) {
                    map.put(cursor.getInt(0), Long.valueOf(cursor.getLong(1)));
                }
            } catch (SQLException e) {
                Log.e(TAG, "query table pre_scan_result SQLException");
            } catch (IllegalStateException e) {
                Log.e(TAG, "query table pre_scan_result IllegalStateException");
            }
            return map;
        }
    }

    /**
     * Writes each entry's Long value into last_found_time for the rows whose device_type equals
     * the entry's Integer key. Keys with no matching row change nothing, because this method never
     * inserts. All updates share one transaction, so an SQLException undoes the earlier ones and
     * the method returns false.
     */
    public final boolean updatePreScanResult(Map map) {
        synchronized (LOCK) {
            if (mDatabase == null || !mDatabase.isOpen() || map == null) {
                Log.e(TAG, DATABASE_DISABLED);
                return false;
            }
            try {
                mDatabase.beginTransaction();
                // One ContentValues is reused; each put replaces the previous last_found_time, so
                // every update carries only the current entry's value.
                ContentValues values = new ContentValues();
                for (Map.Entry result : (Set<Map.Entry>) map.entrySet()) {
                    values.put("last_found_time", (Long) result.getValue());
                    mDatabase.update("pre_scan_result", values, "device_type=?",
                        new String[] {((Integer) result.getKey()).toString()});
                }
                mDatabase.setTransactionSuccessful();
                // Returning inside try still runs finally, and endTransaction commits there
                // because the transaction was marked successful just before.
                return true;
            } catch (SQLException e) {
                Log.e(TAG, "update pre_scan_result failed, occurs exception");
            } finally {
                mDatabase.endTransaction();
            }
        }
        return false;
    }
}
