/*
 * Robolectric tests of the phone_number channel. They cover checking and requesting permissions,
 * reading the number from TelephonyManager or else from active SIM subscriptions, and cleaning it
 * up. grant gives both phone permissions, setLine1Number sets the TelephonyManager number, and
 * setSubscriptionNumbers installs one subscription per number with ids from 1. Replies arrive
 * through success as maps, with errorCode for refusals.
 */
package com.pelvano.gamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberPluginTest {
    private static final String CHANNEL = "com.pelvano_game_hub.phone_number";
    /**
     * Requested together, and the request must name exactly these two, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only success fills value, so this suits only methods that answer through success with a map.
     */
    private Map<?, ?> call(String method) {
        return (Map<?, ?>) Dart.call(activity, CHANNEL, method, null).value;
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private void setLine1Number(String number) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private void setSubscriptionNumbers(String... numbers) {
        SubscriptionManager manager = (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo[] infos = new SubscriptionInfo[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Ids 1 to n keep the subscriptions distinct and in the order given.
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setNumber(numbers[i]).buildSubscriptionInfo();
        }
        shadowOf(manager).setActiveSubscriptionInfos(infos);
    }

    @Test
    public void getPhoneNumberNeedsThePermissionAndCleansTheNumber() {
        setLine1Number("+86 138-0013-8000");
        // A refusal is still a success reply; the map carries PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", call("getPhoneNumber").get("errorCode"));
        grant();
        Map<?, ?> reply = call("getPhoneNumber");
        assertEquals(Boolean.TRUE, reply.get("success"));
        // Once granted, spaces, dashes and the +86 prefix are removed: "+86 138-0013-8000" becomes
        // "13800138000".
        assertEquals("13800138000", reply.get("phoneNumber"));
    }

    @Test
    public void getPhoneNumberFallsBackToTheFirstSubscriptionWithANumber() {
        grant();
        setLine1Number(null);
        setSubscriptionNumbers("", "139 0013 9000", "137 0000 0000");
        assertEquals("13900139000", call("getPhoneNumber").get("phoneNumber"));
        setSubscriptionNumbers("", null);
        Map<?, ?> reply = call("getPhoneNumber");
        assertEquals(Boolean.FALSE, reply.get("success"));
        // When every subscription number is empty or null, the reply is success false with
        // EMPTY_NUMBER.
        assertEquals("EMPTY_NUMBER", reply.get("errorCode"));
    }

    @Test
    public void bare86IsStrippedOnlyWhenMoreThanElevenCharactersRemain() {
        grant();
        // A leading 86 is dropped only when the whole number is longer than 11 characters.
        // Thirteen characters become 11, exactly 11 is kept as is, and 12 becomes 10, so the
        // result need not have 11 digits.
        String[][] cases = {{"8613800138000", "13800138000"}, {"86138001380", "86138001380"}, {"861380013800", "1380013800"}};
        for (String[] c : cases) {
            setLine1Number(c[0]);
            assertEquals(c[0], c[1], call("getPhoneNumber").get("phoneNumber"));
        }
    }

    @Test
    public void getDeviceInfoGivesLine1NumberAndSimsOnlyWithThePermission() {
        setLine1Number("13800138000");
        setSubscriptionNumbers("13800138000");
        // Without the grant the phone refuses the SIM list, as Android does.
        ShadowSubscriptionManager subscriptions = shadowOf(
                (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE));
        // getDeviceInfo still succeeds without the permission; it just leaves out line1Number and
        // subscriptions.
        subscriptions.setReadPhoneStatePermission(false);
        Map<?, ?> info = call("getDeviceInfo");
        assertEquals(Boolean.TRUE, info.get("success"));
        assertFalse(info.containsKey("line1Number"));
        assertFalse(info.containsKey("subscriptions"));
        grant();
        // Both the app grant and the subscription shadow's own permission flag are needed, because
        // the shadow checks its flag separately.
        subscriptions.setReadPhoneStatePermission(true);
        info = call("getDeviceInfo");
        assertEquals("13800138000", info.get("line1Number"));
        assertEquals(1, ((List<?>) info.get("subscriptions")).size());
        // A null subscription list drops the key rather than sending an empty list.
        subscriptions.setActiveSubscriptionInfoList(null);
        assertFalse(call("getDeviceInfo").containsKey("subscriptions"));
    }

    @Test
    public void permissionIsCheckedAndRequestedThroughTheActivity() {
        // With nothing granted, checkPermission answers at once with granted false.
        assertEquals(Map.of("success", true, "granted", false), call("checkPermission"));
        // Three answers: both granted, the second denied, and an empty array as the system gives
        // for a cancelled prompt. Only the first yields granted true.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}};
        for (int[] answer : answers) {
            // Android answers a second request at once while the first is open: a new prompt each time.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dart reply = Dart.call(activity, CHANNEL, "requestPermission", null);
            // No reply yet: the call waits for the permission result.
            assertNull(reply.kind);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
            // Passes the request's own code back, as the system would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            assertEquals(answer.length == 2 && answer[1] == PackageManager.PERMISSION_GRANTED,
                    ((Map<?, ?>) reply.value).get("granted"));
        }
        grant();
        assertEquals(Map.of("success", true, "granted", true), call("checkPermission"));
        // Once both permissions are held, requestPermission answers synchronously with granted
        // true.
        assertTrue((Boolean) call("requestPermission").get("granted"));
    }
}
