/*
 * Tests the camera SDK layer against device folders that the TestWorld rule creates for each test.
 * Each test writes a device's settings JSON, or files under its folder, and connects through the
 * Connector subclass. It then sends commands whose callbacks append to lists. waitFor runs the
 * main looper until those lists, or the connector's result, are filled, and the assertions read
 * the parameter objects the commands were given.
 */
package com.rallaria.easycamsdk;

import com.rallaria.linkbell.sdk.TestWorld;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rallaria.linkbell.sdk.TestWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EasyCamSdkTest {
    @Rule
    public TestWorld world = new TestWorld();

    /**
     * Keeps the handle that start returns and the code from onConnectResult; result stays null
     * until that callback runs, which is what connect waits on.
     */
    private static class Connector extends ECPeerConnector {
        int handle = -1;
        Integer result;

        int start(String uid, String password) {
            // Only the UID and password vary between tests; the other arguments are the same for
            // every connect here.
            handle = super.start(7, uid, password, "192.168.1.255", 30000, 0, 0);
            return handle;
        }

        @Override
        protected void onConnectResult(int handle, String uid, int a, int b, int c, int result) {
            this.result = result;
        }
    }

    private int connect(String uid, String password) {
        Connector connector = new Connector();
        int handle = connector.start(uid, password);
        assertTrue(handle >= 1);
        assertTrue(connector.isConnecting());
        waitFor(() -> connector.result != null);
        assertFalse(connector.isConnecting());
        // Gives the handle on result 0 and the result code otherwise, so one int tells the cases
        // apart: a handle is at least 1, and the first test expects -2 for a wrong password and -1
        // for a UID with no device folder.
        return connector.result == 0 ? handle : connector.result;
    }

    @Test
    public void connectChecksPasswordAndPresence() throws Exception {
        world.device("CAM-000001-ABCDE", "{\"password\":\"secret1\"}");

        assertTrue(connect("CAM-000001-ABCDE", "secret1") >= 1);
        assertEquals(-2, connect("CAM-000001-ABCDE", "wrong"));
        assertEquals(-1, connect("CAM-000404-ABCDE", "secret1"));
    }

    @Test
    public void readsLedFillLightAndPirSettingsOfTheDevice() throws Exception {
        world.device("CAM-000002-ABCDE", "{\"led\":{\"enable\":1,\"lightOnTime\":45},"
                + "\"pir\":{\"sensitivity\":2,\"area\":5}}");
        // The settings set no password, so this connect relies on the device's factory values
        // accepting admin.
        int handle = connect("CAM-000002-ABCDE", "admin");

        ECLedFillLightParam led = new ECLedFillLightParam();
        List<ECLedFillLightParam> ledResult = new ArrayList<>();
        // The command fills the param object it is given; the callback only signals completion,
        // and the assertions below read led and pir directly.
        ECCommander.getInstance().send(new ECGetLedFillLightSettingCommand(handle, led) {
            @Override
            protected void onCommandSuccess(ECGetLedFillLightSettingCommand cmd, ECLedFillLightParam param) {
                ledResult.add(param);
            }
        });
        ECPIRInfoParam pir = new ECPIRInfoParam();
        List<ECPIRInfoParam> pirResult = new ArrayList<>();
        ECCommander.getInstance().send(new ECGetPIRInfoCommand(handle, pir) {
            @Override
            protected void onCommandSuccess(ECGetPIRInfoCommand cmd, ECPIRInfoParam param) {
                pirResult.add(param);
            }
        });
        waitFor(() -> ledResult.size() == 1 && pirResult.size() == 1);

        assertTrue(led.isEnable());
        assertEquals(45, led.getLightOnTime());
        assertEquals(2, pir.getSensitivity());
        assertEquals(5, pir.getArea());
        // untouched settings keep their factory values
        assertTrue(pir.isEnable());
        assertEquals(127, pir.getWeekBitmap());
    }

    @Test
    public void commandOnAClosedSessionReportsSendFailure() throws Exception {
        world.device("CAM-000003-ABCDE", "{}");
        int handle = connect("CAM-000003-ABCDE", "admin");
        // With the session closed, send still returns an id of at least 1 and the failure arrives
        // later through onCommandFail as -2, whereas handle -1 is refused at once with a negative
        // return.
        EasyCamApi.getInstance().logOut(handle);

        List<Integer> errors = new ArrayList<>();
        assertTrue(ECCommander.getInstance().send(new ECGetPIRInfoCommand(handle, new ECPIRInfoParam()) {
            @Override
            protected void onCommandFail(int err) {
                errors.add(err);
            }
        }) >= 1);
        waitFor(() -> errors.size() == 1);
        assertEquals(-2, (int) errors.get(0));
        assertTrue(ECCommander.getInstance().send(new ECGetPIRInfoCommand(-1, new ECPIRInfoParam())) < 0);
    }

    @Test
    public void listsADaysRecordingsPageByPage() throws Exception {
        File sd = new File(world.device("CAM-000004-ABCDE", "{}"), "sd");
        for (int i = 0; i < 25; i++) {
            // Twenty-five recordings one minute apart on the queried day, minutes 00 to 24, plus
            // one on the day before that must not be counted.
            TestWorld.write(new File(sd, String.format("20261217_10%02d00(10).avi", i)), "x");
        }
        TestWorld.write(new File(sd, "20261216_090000(10).avi"), "x");
        int handle = connect("CAM-000004-ABCDE", "admin");

        ECRecordListParam param = new ECRecordListParam();
        param.setYear(2026);
        param.setMonth(12);
        param.setDay(17);
        // Page 2 of 25 entries holds 5, which fits twenty per page: page 1 runs from minute 24
        // down to 05.
        param.setPage(2);
        List<ECRecordListParam> result = new ArrayList<>();
        ECCommander.getInstance().send(new ECGetRecordListCommand(handle, param) {
            @Override
            protected void onCommandSuccess(ECGetRecordListCommand cmd, ECRecordListParam p) {
                result.add(p);
            }
        });
        waitFor(() -> result.size() == 1);

        assertEquals(0, param.getResult());
        assertEquals(25, param.getTotalNum());
        // newest first: the second page holds the five oldest
        assertEquals(Arrays.asList("20261217_100400(10).avi", "20261217_100300(10).avi", "20261217_100200(10).avi",
                "20261217_100100(10).avi", "20261217_100000(10).avi"), param.getRecordList());
    }

    @Test
    public void lanSearchFindsTheDevicesOfTheWorld() throws Exception {
        world.device("STA-000001-ABCDE", "{}");
        world.device("CAM-000005-ABCDE", "{}");
        // The search runs until stopSearchDev, so it gets its own thread while this one polls
        // getDevList; the join and the isAlive check then show that the stop ended it.
        Thread search = new Thread(() -> EasyCamApi.getInstance().startSearchDev(15000, "192.168.1.255"));
        search.start();
        waitFor(() -> EasyCamApi.getInstance().getDevList() != null
                && EasyCamApi.getInstance().getDevList().length == 2);
        List<String> uids = new ArrayList<>();
        for (DevListInfo info : EasyCamApi.getInstance().getDevList()) {
            uids.add(info.uid);
        }
        EasyCamApi.getInstance().stopSearchDev();
        search.join(2000);

        assertFalse(search.isAlive());
        // The expected order is not the order in which the devices were created.
        assertEquals(Arrays.asList("CAM-000005-ABCDE", "STA-000001-ABCDE"), uids);
    }
}
