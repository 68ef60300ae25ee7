/*
 * Answers two Flutter channel calls about WeChat: whether its package is installed, and opening
 * its launcher screen. Companion.registerWith binds a WeChatChannel to the engine's messenger. It
 * passes a Context, used for package queries, and a function that yields the Activity to start
 * from. That function is invoked only when openWeChat runs, so the Activity is looked up at call
 * time and not at registration.
 */
package com.pelvano.gamhub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 微信通道：判断是否已安装微信，并打开微信。
 *
 * <p>通道：{@code com.pelvano.gamhub/wechat}，方法 {@code isWeChatInstalled}、{@code openWeChat}。
 */
public final class WeChatChannel implements MethodChannel.MethodCallHandler {
    public static final @NotNull Companion Companion = new Companion(null);

    private static final @NotNull String CHANNEL_NAME = "com.pelvano.gamhub/wechat";

    private static final @NotNull String WECHAT_PACKAGE = "com.tencent.mm";

    private final @NotNull Context context;

    private final @NotNull Function0<Activity> activityProvider;

    public WeChatChannel(@NotNull Context context, @NotNull Function0<Activity> activityProvider) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(activityProvider, "activityProvider");
        this.context = context;
        this.activityProvider = activityProvider;
    }

    /**
     * Asks PackageManager for the package's info; NameNotFoundException means it is treated as not
     * installed. On Android 11 and later, package visibility rules hide other apps from this query
     * unless the manifest declares them queryable.
     */
    private final boolean isWeChatInstalled() {
        try {
            this.context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "isWeChatInstalled")) {
            // Takes no arguments and always answers success with a Boolean, never an error.
            result.success(isWeChatInstalled());
        } else if (Intrinsics.areEqual(call.method, "openWeChat")) {
            // The launch intent is null when the package is absent or has no MAIN/LAUNCHER
            // activity. An installed WeChat with no such activity is therefore also reported as
            // NOT_INSTALLED.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
            if (intent == null) {
                result.error("NOT_INSTALLED", "\u672a\u5b89\u88c5\u5fae\u4fe1", null);
                return;
            }
            // The provider is invoked here, so the Activity used is whatever it returns at this
            // moment. success(true) only means that startActivity returned, not that WeChat is now
            // in front.
            this.activityProvider.invoke().startActivity(intent);
            result.success(Boolean.TRUE);
        } else {
            result.notImplemented();
        }
    }

    /** 便捷注册：创建 [WeChatChannel] 实例并绑定到 [FlutterEngine]。 */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Replaces any handler already set on this channel name for the same engine.
         */
        public final void registerWith(@NotNull FlutterEngine flutterEngine, @NotNull Context context,
                                       @NotNull Function0<Activity> activityProvider) {
            Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(activityProvider, "activityProvider");
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), WeChatChannel.CHANNEL_NAME)
                    .setMethodCallHandler(new WeChatChannel(context, activityProvider));
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
