/*
 * Robolectric tests that start MainActivity and drive each method channel it registers through
 * Dart.call. They check the replies and the effects left in Robolectric's shadows (wallpaper
 * bitmaps, started activities, messages sent to Dart) or in the consent store. Each test builds
 * its own activity with setup(), so every handler is registered afresh.
 */
package com.pelvano.gamhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import cn.jiguang.api.utils.JCollectionAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String EXTRA = "cn.jpush.android.EXTRA";

    @Test
    public void startsFromTheManifestWithEveryChannelAnswering() {
        Application app = RuntimeEnvironment.getApplication();
        // Shows that the manifest names YimiApplication as the application class.
        assertTrue(app instanceof YimiApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.pelvano.gamhub");
        // The launcher entry must resolve to MainActivity, the same lookup that Launch relies on.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // One known method per channel, sent with null arguments. Any reply but notImplemented
        // passes, so an error such as BAD_ARG is fine. An unknown method name must give
        // notImplemented, which shows that a handler owns the channel.
        String[][] knownCalls = {
            {"com.pelvano.gamhub/push_launch", "getLaunchPushData"},
            {"com.pelvano.gamhub/jpush_compliance", "setAuth"},
            {"com.pelvano.gamhub/device_info", "getBuildInfo"},
            {"com.pelvano_game_hub.phone_number", "checkPermission"},
            {"com.pelvano.gamhub/media_store", "saveImage"},
            {"com.pelvano.gamhub/wallpaper", "setWallpaper"},
            {"com.pelvano.gamhub/wechat", "isWeChatInstalled"},
        };
        for (String[] known : knownCalls) {
            // The channel name is the assertion message, so a failure names the channel that did
            // not answer.
            assertNotEquals(known[0], "notImplemented", Dart.call(activity, known[0], known[1], null).kind);
            assertEquals(known[0], "notImplemented", Dart.call(activity, known[0], "noSuchMethod", null).kind);
        }
    }

    @Test
    public void pushLaunchDataReachesDartOnColdAndHotStart() {
        Intent cold = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(EXTRA, "{\"id\":1}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, cold).setup();
        MainActivity activity = controller.get();
        String channel = "com.pelvano.gamhub/push_launch";
        assertEquals("{\"id\":1}", Dart.call(activity, channel, "getLaunchPushData", null).value);
        // The cold-start extra is handed out once: the first read consumes it and the second gives
        // null.
        assertNull(Dart.call(activity, channel, "getLaunchPushData", null).value);

        List<String> toDart = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .setDartListener((name, call) -> toDart.add(name + " " + call.method + " " + call.arguments));
        controller.newIntent(new Intent(cold).putExtra(EXTRA, "{\"id\":2}"));
        // A hot start with a push extra is sent to Dart at once through onLaunchPushData.
        assertEquals(List.of(channel + " onLaunchPushData {\"id\":2}"), toDart);
        controller.newIntent(new Intent(cold).putExtra(EXTRA, ""));
        // An empty extra sends nothing to Dart.
        assertEquals(1, toDart.size());
        // The hot-start payload is also kept for the next read, and the later empty extra did not
        // overwrite it.
        assertEquals("{\"id\":2}", Dart.call(activity, channel, "getLaunchPushData", null).value);
    }

    @Test
    public void setAuthHandsTheConsentToThePushSdk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String channel = "com.pelvano.gamhub/jpush_compliance";
        assertEquals(Boolean.TRUE, Dart.call(activity, channel, "setAuth", Map.of("enable", false)).value);
        // enable=false is stored as false.
        assertFalse(JCollectionAuth.getAuth(activity));
        assertEquals(Boolean.TRUE, Dart.call(activity, channel, "setAuth", Collections.emptyMap()).value);
        // Without an enable key, setAuth treats the consent as true.
        assertTrue(JCollectionAuth.getAuth(activity));
    }

    @Test
    public void getBuildInfoGivesTheBuildValues() {
        // The Build values are set before the activity is created. The reply must equal a map with
        // exactly these three keys.
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setModel("M2012K11AC");
        ShadowBuild.setVersionRelease("13");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Map.of("manufacturer", "Xiaomi", "model", "M2012K11AC", "release", "13"),
                Dart.call(activity, "com.pelvano.gamhub/device_info", "getBuildInfo", null).value);
    }

    @Test
    public void setWallpaperSetsTheImageFile() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File png = new File(activity.getCacheDir(), "w.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 3x2 PNG is written, so that width 3 on FLAG_SYSTEM and height 2 on FLAG_LOCK
            // show that both screens got the decoded image.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String channel = "com.pelvano.gamhub/wallpaper";
        assertEquals(Boolean.TRUE, Dart.call(activity, channel, "setWallpaper", Map.of("path", png.getPath())).value);
        WallpaperManager manager = WallpaperManager.getInstance(activity);
        assertEquals(3, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(2, shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK).getHeight());
        // An empty path fails the argument check, while a path to a missing file fails only when
        // opened, giving SET_FAILED.
        assertEquals("BAD_ARG", Dart.call(activity, channel, "setWallpaper", Map.of("path", "")).code);
        assertEquals("SET_FAILED", Dart.call(activity, channel, "setWallpaper", Map.of("path", "/no/such.png")).code);
    }

    @Test
    public void weChatIsFoundAndOpened() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String channel = "com.pelvano.gamhub/wechat";
        // Robolectric's package manager starts without WeChat, so both calls fail first.
        assertEquals(Boolean.FALSE, Dart.call(activity, channel, "isWeChatInstalled", null).value);
        assertEquals("NOT_INSTALLED", Dart.call(activity, channel, "openWeChat", null).code);

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // installPackage alone makes getPackageInfo succeed. getLaunchIntentForPackage also needs
        // an activity with a MAIN/LAUNCHER filter, so one is registered below.
        packageManager.installPackage(weChat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        assertEquals(Boolean.TRUE, Dart.call(activity, channel, "isWeChatInstalled", null).value);
        assertEquals(Boolean.TRUE, Dart.call(activity, channel, "openWeChat", null).value);
        // getNextStartedActivity takes the intent the activity started; its component must belong
        // to the WeChat package.
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
