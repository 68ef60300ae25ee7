/*
 * Answers the Flutter method "getBuildInfo" with a map of the device manufacturer, model and OS
 * release string, all read from android.os.Build, and answers any other method name as not
 * implemented. The companion's registerWith creates a handler, attaches it to a MethodChannel
 * named by CHANNEL on the engine's binary messenger, and returns the handler. The handler keeps no
 * state, so each call reads the Build fields afresh.
 */
package com.pelvano.gamhub;

import android.os.Build;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.jetbrains.annotations.NotNull;

import kotlin.TuplesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

/**
 * Flutter 侧设备信息通道（在 [MainActivity.configureFlutterEngine] 中注册）。
 */
public final class DeviceInfoPlugin implements MethodChannel.MethodCallHandler {
    public static final @NotNull Companion Companion = new Companion(null);

    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach this
     * handler.
     */
    private static final @NotNull String CHANNEL = "com.pelvano.gamhub/device_info";

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "getBuildInfo")) {
            // Replies with a map keyed by "manufacturer", "model" and "release". Build fields are
            // fixed for the device, so repeated calls return the same contents.
            result.success(MapsKt.mapOf(
                    TuplesKt.to("manufacturer", Build.MANUFACTURER),
                    TuplesKt.to("model", Build.MODEL),
                    TuplesKt.to("release", Build.VERSION.RELEASE)));
        } else {
            result.notImplemented();
        }
    }

    /**
     * 便捷注册：创建 [DeviceInfoPlugin] 并绑定到 [FlutterEngine]。
     */
    public static final class Companion {
        private Companion() {}

        /** 创建插件实例并注册到 [flutterEngine]，返回该实例。 */
        public final @NotNull DeviceInfoPlugin registerWith(@NotNull FlutterEngine flutterEngine) {
            Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
            DeviceInfoPlugin plugin = new DeviceInfoPlugin();
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                    .setMethodCallHandler(plugin);
            return plugin;
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
