/*
 * Hosts the Flutter UI and wires up native channels when the engine is configured. It adds a
 * compliance channel that sets data-collection authorization, a push-launch channel, and
 * registrations for the other plugin helpers. A push payload carried by the launching intent or
 * any later intent is captured in onCreate and onNewIntent and cached in cachedLaunchPushData. It
 * is also sent to Dart as "onLaunchPushData" once the channel exists, and Dart can pull the cache
 * once with "getLaunchPushData". Permission results are forwarded to the phone-number plugin kept
 * from registration.
 */
package com.pelvano.gamhub;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Flutter 宿主活动：在 [configureFlutterEngine] 中注册各通道插件，
 * 并在 [onCreate]、[onNewIntent] 中提取推送启动数据转发至 Flutter。
 */
public final class MainActivity extends FlutterActivity {
    @NotNull
    private final String pushLaunchChannelName = "com.pelvano.gamhub/push_launch";

    @Nullable
    private PhoneNumberPlugin phoneNumberPlugin;

    /** 冷/热启动待转发到 Flutter 的推送 extra，首次拉取 [getLaunchPushData] 后清空 */
    @Nullable
    private String cachedLaunchPushData;

    @Nullable
    private MethodChannel pushLaunchChannel;

    /**
     * 从 Intent 中提取点击推送时带入的 JPush extra：
     * - 解析 Intent 中的 cn.jpush.android.EXTRA 字段
     * - 缓存至 cachedLaunchPushData 用于首次 getLaunchPushData 读取
     * - 若 pushLaunchChannel 已建立，尝试直接转发到 Flutter
     * @param intent 冷启动或热启动传递的 Intent。
     */
    private final void capturePushLaunchData(Intent intent) {
        String extra;
        // Returns without touching the cache when the intent is null, lacks the extra, or carries
        // an empty string, so an ordinary relaunch does not wipe a payload that is still cached.
        if (intent == null || (extra = intent.getStringExtra("cn.jpush.android.EXTRA")) == null || extra.length() == 0) {
            return;
        }
        // The payload is cached before the send is attempted, so Dart can still pull it if the
        // channel is not set up yet or the send fails. When both paths succeed, Dart may see the
        // same payload twice.
        this.cachedLaunchPushData = extra;
        // Any failure from invokeMethod is only logged, so a delivery problem never interrupts
        // onCreate or onNewIntent.
        try {
            MethodChannel channel = this.pushLaunchChannel;
            if (channel != null) {
                channel.invokeMethod("onLaunchPushData", extra);
            }
        } catch (Throwable error) {
            Log.w("PushLaunch", "\u63a8\u9001\u51b7\u542f\u52a8\u6570\u636e\u8f6c\u53d1\u5931\u8d25: " + error);
        }
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.pelvano.gamhub/jpush_compliance")
                .setMethodCallHandler((call, result) -> {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(result, "result");
                    if (Intrinsics.areEqual(call.method, "setAuth")) {
                        Boolean enable = call.argument("enable");
                        // A missing "enable" argument counts as true, so setAuth called with no
                        // arguments grants authorization.
                        boolean value = enable != null ? enable.booleanValue() : true;
                        YimiApplication.Companion.setCollectionAuth(this, value);
                        Log.d("JPushCompliance", "setAuth enable=" + value);
                        // Replies true after passing the value on, whether it was true or false.
                        result.success(Boolean.TRUE);
                    }
                    else {
                        result.notImplemented();
                    }
                });
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.pushLaunchChannelName);
        channel.setMethodCallHandler((call, result) -> {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(result, "result");
            if (Intrinsics.areEqual(call.method, "getLaunchPushData")) {
                // This is a read-and-clear step: the first getLaunchPushData returns the cached
                // string, and later calls return null until a new intent brings another payload.
                String data = this.cachedLaunchPushData;
                this.cachedLaunchPushData = null;
                result.success(data);
            } else {
                result.notImplemented();
            }
        });
        // The field is stored only after its handler is set. From this point capturePushLaunchData
        // also pushes directly; before it, the method only caches.
        this.pushLaunchChannel = channel;
        DeviceInfoPlugin.Companion.registerWith(flutterEngine);
        // The returned instance is kept so that onRequestPermissionsResult can route results to
        // it.
        this.phoneNumberPlugin = PhoneNumberPlugin.Companion.registerWith(flutterEngine, this, this);
        WeChatChannel.Companion.registerWith(flutterEngine, this, () -> this);
        MediaStoreSaver.Companion.registerWith(flutterEngine, this);
        WallpaperSaver.Companion.registerWith(flutterEngine, this);
    }

    /**
     * 创建时提取启动 Intent 中的推送数据。
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        capturePushLaunchData(getIntent());
    }

    /**
     * Activity 已存在时收到新 Intent：将其设于 getIntent()，并提取"点击推送时带入的 data"供 Flutter 读取。
     */
    @Override
    public void onNewIntent(@NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        capturePushLaunchData(intent);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NotNull String[] permissions,
        @NotNull int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The field is null until configureFlutterEngine has run, and in that case forwarding is
        // skipped.
        PhoneNumberPlugin phoneNumberPlugin = this.phoneNumberPlugin;
        if (phoneNumberPlugin != null) {
            phoneNumberPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
