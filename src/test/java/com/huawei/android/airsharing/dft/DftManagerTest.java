/*
 * Tests DftManager's statistics: daily KPI counters held in ConnectionStatsEvent and kept through
 * DataBaseManager, the last-found times per device kind from pre-scans, and error-code reports.
 * setUp resets the database singleton, installs the video encoder, inits the manager with the app
 * context, and takes the shared store and counter instance. Reports are observed through the log,
 * where lastReported finds the newest message tagged HiViewEx for an event id.
 */
package com.huawei.android.airsharing.dft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.android.airsharing.database.DataBaseManager;
import com.huawei.android.airsharing.database.DataBaseManagerTest;
import com.huawei.android.airsharing.event.report.ConnectionStatsEvent;
import com.huawei.android.airsharing.hisight.HiSightDevice;
import com.huawei.android.airsharing.hisight.encoder.HostVideoEncoder;
import com.huawei.android.airsharing.player.DeviceInfo2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DftManagerTest {
    private Context context;

    private DftManager dft;

    private DataBaseManager store;

    private ConnectionStatsEvent kpi;

    @Before
    public void setUp() throws ReflectiveOperationException {
        DataBaseManagerTest.startFreshStore();
        HostVideoEncoder.install();
        context = RuntimeEnvironment.getApplication();
        dft = DftManager.getInstance();
        dft.init(context);
        store = DataBaseManager.getInstance(context);
        kpi = ConnectionStatsEvent.getInstance();
    }

    /** The events the app reported to the event service, newest last. */
    private static String lastReported(int eventId) {
        // The whole log is walked in order and found is overwritten on each match, so the result
        // is the latest match, or null if there is none.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiViewEx")) {
            // The opening brace before the id and the comma after it stop a longer id that starts
            // with the same digits from matching.
            if (item.msg.contains("HiEventEx{" + eventId + ",")) {
                found = item.msg;
            }
        }
        return found;
    }

    @Test
    public void theDailyKpiCountersAreStoredAndReadBack() {
        // Counters are cleared, then 7 is recorded twice and 13 once. The init below reads back
        // exactly these counts, so reportDailyStats must have stored them.
        kpi.reset();
        dft.recordProjectionAction(7);
        dft.recordProjectionAction(7);
        dft.recordProjectionAction(13);
        dft.reportDailyStats();

        // A restart starts from empty counters and reloads the stored ones.
        kpi.reset();
        dft.init(context);
        assertEquals(2, kpi.getCounter(7));
        assertEquals(1, kpi.getCounter(13));
    }

    @Test
    public void aDayOldKpiRecordIsReportedAndStartsAgain() {
        kpi.reset();
        // Setting a record time far in the past makes the record at least a day old when it is
        // reported.
        kpi.setRecordTime("2000-01-01 00:00");
        dft.recordProjectionAction(7);
        dft.reportDailyStats();

        // The report carries CONNSUCCCNT=1, so the single action recorded with 7 is counted in
        // that field.
        assertTrue(lastReported(950005005).contains("CONNSUCCCNT=1"));
        // Counter 7 is set to 5 in memory, yet after init it reads 0. Once the aged record is
        // reported, the stored counters start over and the reload replaces the in-memory value.
        kpi.setCounter(7, 5);
        dft.init(context);
        assertEquals(0, kpi.getCounter(7));
    }

    @Test
    public void thePreScanTimesAreUpdated() {
        Map<Integer, Long> before = store.getPreScanResult();
        List<DeviceInfo2> found = Collections.singletonList(
                new DeviceInfo2(new HiSightDevice("Pad", "pad-udid", 7, "192.168.49.1", 0)));

        // reportDeviceFound returns the times that changed, and updatePreScanResult stores them.
        assertTrue(store.updatePreScanResult(dft.reportDeviceFound(before, found)));

        Map<Integer, Long> after = store.getPreScanResult();
        // Kind 0 now holds the current time in seconds, within 2 seconds, while kind 1 keeps its
        // earlier value.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - after.get(0)) <= 2);
        assertEquals(before.get(1), after.get(1));
    }

    @Test
    public void aScanThatFindsNothingReportsTheSummaryWithItsBluetoothAndWifiInfo() {
        long now = System.currentTimeMillis() / 1000;
        Map<Integer, Long> lastFound = new HashMap<>();
        // Kind 0 was last found an hour ago (3600 seconds) and kind 1 two days ago (172,800
        // seconds).
        lastFound.put(0, now - 3600);
        lastFound.put(1, now - 2 * 86400);

        Map<Integer, Long> changed = dft.reportDeviceFound(lastFound, Collections.emptyList());

        // With nothing found, only kind 1 comes back changed, set to -1. Kind 0, found an hour
        // ago, is left out of the result.
        assertEquals(Collections.singletonMap(1, -1L), changed);
        String summary = lastReported(950005011);
        // The summary embeds the Bluetooth and Wi-Fi events in their text form, each under its own
        // event id.
        assertTrue(summary, summary.contains("BTINFO=HiEventEx{950005010, {BTSWITCH="));
        assertTrue(summary, summary.contains("WIFIINFO=HiEventEx{950005007, {FREQ="));
    }

    @Test
    public void anErrorCodeReportCarriesNoChannelsOfAnEarlierReport() {
        // The first report follows recorded stat data and carries remote channel 6.
        dft.recordCastPlusCmd(1, 1);
        dft.recordCastPlusStatData(6, 149, 6, 149);
        dft.reportErrorCode(2);
        assertTrue(lastReported(950005008).contains("REMOTESTACHANNEL=6"));

        // The second report has no new stat data and shows -1, so the recorded channels are
        // cleared once they have been reported.
        dft.reportErrorCode(4);
        String second = lastReported(950005008);
        assertTrue(second.contains("ERRORCODE=4"));
        assertTrue(second.contains("REMOTESTACHANNEL=-1"));
    }
}
