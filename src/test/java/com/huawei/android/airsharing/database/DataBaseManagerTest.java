/*
 * Tests DataBaseManager's two stores in the app database: Miracast connection records kept per
 * device address, and Cast+ peer records carrying an auth mode and a last connect time. Each test
 * resets the process-wide singleton by reflection before getInstance opens the store. It then
 * opens a second raw connection to the same file, so the assertions can read or change rows
 * without going through the manager. startFreshStore is public and static so that other test
 * classes reuse the same reset.
 */
package com.huawei.android.airsharing.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.android.airsharing.hisight.HiSightDevice;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {
    private Context context;

    private DataBaseManager store;

    /** A second connection to the app's database file, as a reader of the file would open it. */
    private SQLiteDatabase file;

    /**
     * Each test is a start of the app: the process-wide store is opened anew on this test's data
     * folder.
     */
    public static void startFreshStore() throws ReflectiveOperationException {
        // The keystore provider is installed before the singleton is cleared, so the next
        // getInstance builds its store with the provider already present.
        AndroidKeyStoreProvider.install();
        Field instance = DataBaseManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a new manager instead of reusing
        // one bound to an earlier test's context.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        startFreshStore();
        context = RuntimeEnvironment.getApplication();
        store = DataBaseManager.getInstance(context);
        // OPEN_READWRITE without CREATE_IF_NECESSARY fails if the file is absent, so this depends
        // on getInstance above having created the database.
        file = SQLiteDatabase.openDatabase(context.getDatabasePath("multiScreenDatabase.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @After
    public void tearDown() {
        // Only the raw connection is closed; the manager's own connection stays with the singleton
        // until the next reset.
        file.close();
    }

    /**
     * Only udid, name and subtype vary between peers; the other constructor values are the same
     * for all.
     */
    private static HiSightDevice peer(String udid, String name, int subtype) {
        HiSightDevice device = new HiSightDevice(name, udid, 7, "192.168.49.1", 0);
        device.setDeviceSubtype(subtype);
        return device;
    }

    @Test
    public void aMiracastConnectionIsRecordedAndFoundAgainByItsDevice() {
        // Three records are written for two addresses. The third is for the first address again.
        assertTrue(store.addOrUpdateConnectionRcd(new ErrorInfo("Living room", "02:11:22:33:44:55",
                "2024-05-01 20:00:00", 2)));
        assertTrue(store.addOrUpdateConnectionRcd(new ErrorInfo("Kitchen", "02:11:22:33:44:66",
                "2024-05-02 09:30:00", 1)));
        assertTrue(store.addOrUpdateConnectionRcd(new ErrorInfo("Living room", "02:11:22:33:44:55",
                "2024-05-03 21:00:00", 3)));

        // The first address reads status 3, the value of its latest record and not the 2 of its
        // first one, so a repeat address updates its row instead of adding one.
        assertEquals(3, store.getDeviceStatus("02:11:22:33:44:55"));
        assertEquals(1, store.getDeviceStatus("02:11:22:33:44:66"));
        assertFalse(store.checkIfRcdExist("02:11:22:33:44:77"));
        // The last connected indication is the third record's address, which is both the most
        // recently written record and the one with the latest time string.
        assertEquals("02:11:22:33:44:55", store.getLastConnectedIndication());
        // One row a device, and no device address stands in the file in plain text.
        try (Cursor rows = file.rawQuery("SELECT indication FROM ConnectionRecordTable", null)) {
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) {
                // ISO-8859-1 maps every byte to one character, so any stored bytes can be searched
                // for the address prefix without a decoding error.
                String stored = new String(rows.getBlob(0), StandardCharsets.ISO_8859_1);
                assertFalse(stored, stored.contains("02:11:22"));
            }
        }
    }

    @Test
    public void aTrustedCastPeerIsAddedUpdatedListedByAuthModeAndDeleted() {
        HiSightDevice pad = peer("pad-udid", "Pad", 0);
        // The cast assumes the value returned by get() is the stored ConnectionRecord, whose
        // record id is used for the delete below.
        ConnectionRecord padRecord = (ConnectionRecord) store.addCastplusConnectionRecord(pad, 2).get();
        store.addCastplusConnectionRecord(peer("pc-udid", "PC", 0), 1);

        // A query for auth mode 2 returns only the pad, which was added with mode 2. The PC, added
        // with mode 1, is left out.
        List<?> byPin = store.getCastplusConnectionRecords(2, true, 0);
        assertEquals(Arrays.asList(new ConnectionRecord("pad-udid", 2)), byPin);

        pad.setDeviceSubtype(51);
        assertTrue(store.updateCastplusConnectionRecord(pad, padRecord));
        // After the update, the same mode-2 query with third argument 1 yields a record whose text
        // shows the new subtype 51.
        assertTrue(store.getCastplusConnectionRecords(2, true, 1).get(0).toString().contains("deviceSubType=51"));
        // Updating a different device against the pad's record is refused.
        assertFalse(store.updateCastplusConnectionRecord(peer("tv-udid", "TV", 0), padRecord));

        // After the pad is deleted by id, the mode-2 query is empty while a query with mode 0
        // still returns one record, the PC. A delete with id 0 then empties that query too.
        store.deleteCastplusConnectionRecords(padRecord.getRecordId());
        assertTrue(store.getCastplusConnectionRecords(2, false, 0).isEmpty());
        assertEquals(1, store.getCastplusConnectionRecords(0, false, 0).size());
        store.deleteCastplusConnectionRecords(0);
        assertTrue(store.getCastplusConnectionRecords(0, false, 0).isEmpty());
    }

    @Test
    public void aRecordOlderThan180DaysDropsOutWhenRead() {
        ConnectionRecord old = (ConnectionRecord) store.addCastplusConnectionRecord(peer("old-udid", "Old", 0), 1).get();
        store.addCastplusConnectionRecord(peer("new-udid", "New", 0), 1);
        long now = System.currentTimeMillis() / 1000;
        // The raw connection moves the old record's lastConnectTime, stored in seconds, back 181
        // days: 181 × 86400 = 15,638,400 seconds before now.
        file.execSQL("UPDATE castplus_connect_records SET lastConnectTime = ? WHERE _id = ?",
                new Object[] {now - 181L * 24 * 3600, old.getRecordId()});

        // Reading the mode-1 records returns only the new peer. The raw count that follows shows
        // the old row was removed from the file during the read, not just filtered out of the
        // result.
        assertEquals(Arrays.asList(new ConnectionRecord("new-udid", 1)), store.getCastplusConnectionRecords(1, false, 0));
        try (Cursor rows = file.rawQuery("SELECT _id FROM castplus_connect_records", null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
