/*
 * Creates and rebuilds the app's SQLite database "multiScreenDatabase.db" through
 * SQLiteOpenHelper. onCreate builds six tables in order and then seeds the pre-scan table.
 * onUpgrade and onDowngrade drop five of those tables and call onCreate to rebuild them. The KPI
 * and performance tables take their column lists from EncryptedPayload and Encryptor. SQL errors
 * are logged rather than rethrown, so a failed step leaves the schema partly built instead of
 * crashing the caller.
 */
package com.huawei.android.airsharing.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.android.airsharing.looper.Logger;

public final class DatabaseHelper extends SQLiteOpenHelper {
    private static final Logger log = Logger.getInstance();

    public DatabaseHelper(final Context context) {
        // The version number is 8. Opening a database stored under a different version routes to
        // onUpgrade or onDowngrade.
        super(context, "multiScreenDatabase.db", null, 8);
    }

    /**
     * createConnectionTable, createIeTable and createCastplusConnectionRecordsTable do not catch
     * errors themselves. A SQLException from any of them lands in this catch and skips every later
     * step. The last four steps catch their own errors, so they do not stop the sequence.
     */
    @Override
    public void onCreate(final SQLiteDatabase sQLiteDatabase) {
        try {
            log.i("DataBaseHelper", "onCreate enter");
            createConnectionTable(sQLiteDatabase);
            createIeTable(sQLiteDatabase);
            createCastplusConnectionRecordsTable(sQLiteDatabase);
            createKpiStatisticsTable(sQLiteDatabase);
            createPerfStatTable(sQLiteDatabase);
            createPreScanResultTable(sQLiteDatabase);
            // Must run after createPreScanResultTable, because it inserts into that table.
            insertPreScanRows(sQLiteDatabase);
        } catch (SQLException sQLException) {
            log.e("DataBaseHelper", "onCreate error");
        }
    }

    /**
     * castplus_connect_records is not dropped, so its rows survive a version change, and its
     * create-if-not-exists in onCreate leaves it untouched. Rows in the five dropped tables are
     * lost. If one DROP fails, the remaining DROPs are skipped, but onCreate still runs.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase sQLiteDatabase, final int oldVersion, final int newVersion) {
        try {
            log.i("DataBaseHelper", "onUpgrade enter");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS IETable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ConnectionRecordTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS KpiStatTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS PerfStatTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS pre_scan_result");
        } catch (SQLException sQLException) {
            log.e("DataBaseHelper", "onUpgrade error");
        }
        onCreate(sQLiteDatabase);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. Overriding it rebuilds the same tables as an
     * upgrade does instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        try {
            log.i("DataBaseHelper", "onDowngrade enter");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS IETable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS ConnectionRecordTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS KpiStatTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS PerfStatTable");
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS pre_scan_result");
        } catch (SQLException sQLException) {
            log.e("DataBaseHelper", "onDowngrade error");
        }
        onCreate(sQLiteDatabase);
    }

    /**
     * SQLException is left to propagate to the catch in onCreate.
     */
    private static void createConnectionTable(final SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(
            "CREATE TABLE if not exists [ConnectionRecordTable] ([devName] BLOB, [indication] BLOB, [lastConnTime] "
                + "TEXT, [status] INTEGER, [indicationIv] BLOB, [devNameIv] BLOB, [id] INTEGER PRIMARY KEY "
                + "AUTOINCREMENT)");
    }

    /**
     * Builds the statement from a fixed prefix, then adds 16 columns whose names and types come
     * from EncryptedPayload for indexes 0 to 15. A null database is skipped silently.
     */
    private static void createKpiStatisticsTable(final SQLiteDatabase sQLiteDatabase) {
        StringBuffer kpiSQL;
        String columnName;

        if (sQLiteDatabase != null) {
            columnName = "KpiStatTable";
            kpiSQL = new StringBuffer();
            kpiSQL.append("CREATE TABLE if not exists [" + columnName + "] (");
            kpiSQL.append("[" + "id" + "] INTEGER PRIMARY KEY AUTOINCREMENT , ");
            kpiSQL.append("[lastUploadTime] DATETIME, ");
            for (int i = 0; i < 16; i++) {
                kpiSQL.append("[" + EncryptedPayload.name(i) + "] " + EncryptedPayload.getValueTypeName(i));
                // Every column except the last is followed by ", "; index 15 closes the column
                // list with ")".
                kpiSQL.append(i == 15 ? ")" : ", ");
            }
            try {
                sQLiteDatabase.execSQL(kpiSQL.toString());
            } catch (SQLException sQLException) {
                log.e("DataBaseHelper", "createKpiStatisticsTable SQLException");
            }
        }
    }

    /**
     * For each of the three categories, it adds Encryptor.getLevelLimit(cat) INTEGER columns,
     * named by the category name with the level index appended.
     */
    private static void createPerfStatTable(final SQLiteDatabase sQLiteDatabase) {
        StringBuffer perfKpiSql;
        String columnName;

        if (sQLiteDatabase != null) {
            columnName = "PerfStatTable";
            perfKpiSql = new StringBuffer();
            perfKpiSql.append("CREATE TABLE if not exists [" + columnName + "] (");
            perfKpiSql.append("[" + "id" + "] INTEGER PRIMARY KEY AUTOINCREMENT , ");
            perfKpiSql.append("[lastUploadTime] DATETIME, ");
            for (int cat = 0; cat < 3; cat++) {
                for (int j = 0; j < Encryptor.getLevelLimit(cat); j++) {
                    perfKpiSql.append("[" + Encryptor.name(cat) + j + "] INTEGER, ");
                }
            }
            // Turns the trailing ", " into ") ". For example, "...[x2] INTEGER, " becomes "...[x2]
            // INTEGER) ", leaving a harmless trailing space. With no level columns, the
            // replacement falls on the comma after lastUploadTime instead.
            perfKpiSql.replace(perfKpiSql.length() - 2, perfKpiSql.length() - 1, ")");
            try {
                sQLiteDatabase.execSQL(perfKpiSql.toString());
            } catch (SQLException sQLException) {
                log.e("DataBaseHelper", "createPerfStatisticsTable SQLException");
            }
        }
    }

    /**
     * unique(deviceId, authMode) allows at most one row per device id and auth mode pair, the same
     * pair ConnectionRecord uses for equality.
     */
    private static void createCastplusConnectionRecordsTable(final SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(
            "create table if not exists castplus_connect_records(_id integer primary key autoincrement, deviceId blob"
                + "(20) not null, deviceName blob not null, deviceType integer not null, deviceSubType integer "
                + "default 0, connectionType integer default 0, authMode integer not null, scanDuration integer, "
                + "lastConnectTime integer, deviceIdIv blob not null, deviceNameIv blob not null, unique(deviceId, "
                + "authMode))");
    }

    private static void createIeTable(final SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(
            "CREATE TABLE if not exists IETable (id BLOB, device TEXT, udid BLOB, product TEXT, manu TEXT, capability"
                + " TEXT, [idIv] BLOB, [udidIv] BLOB, [lineId] INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    /**
     * device_type is the primary key, so each device type can hold only one row.
     */
    private static void createPreScanResultTable(final SQLiteDatabase sQLiteDatabase) {
        StringBuffer preScanSQL;
        String columnName;

        if (sQLiteDatabase != null) {
            columnName = "pre_scan_result";
            preScanSQL = new StringBuffer();
            preScanSQL.append("CREATE TABLE if not exists [" + columnName + "] (");
            preScanSQL.append("[" + "device_type" + "] INTEGER PRIMARY KEY, ");
            preScanSQL.append("[" + "last_found_time" + "] INTEGER )");
            try {
                sQLiteDatabase.execSQL(preScanSQL.toString());
            } catch (SQLException sQLException) {
                log.e("DataBaseHelper", "createPreScanResultTable SQLException");
            }
        }
    }

    /**
     * Seeds device types 0 and 1 with last_found_time -1. If the rows already exist, the primary
     * key rejects the insert, and the SQLException is logged.
     */
    private static void insertPreScanRows(final SQLiteDatabase sQLiteDatabase) {
        for (int deviceType = 0; deviceType <= 1; deviceType++) {
            try {
                sQLiteDatabase.execSQL("INSERT INTO pre_scan_result (device_type, last_found_time)"
                        + " VALUES(?,?) ", new Object[] {
                            deviceType, -1
                        });
            } catch (SQLException sQLException) {
                log.e("DataBaseHelper", "init PreScanResultTable() error:" + sQLException);
                // Stops at the first failure, so if type 0 fails, type 1 is not attempted.
                return;
            }
        }
    }
}
