/*
 * Sets a local image file as both the home-screen and the lock-screen wallpaper when Dart calls
 * over a Flutter method channel. Companion.registerWith opens the channel on an engine's binary
 * messenger and installs a WallpaperSaver that holds the given Context. onMethodCall checks the
 * method name and the path argument, then hands the file to setWallpaper, which streams it to
 * WallpaperManager. Failures reach the caller as error codes rather than as thrown exceptions.
 */
package com.pelvano.gamhub;

import android.app.WallpaperManager;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 把一个本地图片文件设为系统壁纸（主屏与锁屏）。
 *
 * <p>通道：{@code com.pelvano.gamhub/wallpaper}，方法 {@code setWallpaper({ path })}，成功返回 true。
 */
public final class WallpaperSaver implements MethodChannel.MethodCallHandler {
    public static final @NotNull Companion Companion = new Companion(null);

    private static final @NotNull String CHANNEL_NAME = "com.pelvano.gamhub/wallpaper";

    private final @NotNull Context context;

    public WallpaperSaver(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Opens the file itself, so a missing or unreadable path throws FileNotFoundException before
     * WallpaperManager is reached. closeFinally closes the stream on every exit; if an error is
     * already in flight, a failure to close is attached to it as suppressed instead of replacing
     * it.
     */
    private final void setWallpaper(@NotNull File src) throws IOException {
        FileInputStream in = new FileInputStream(src);
        Throwable inError = null;
        try {
            // A null crop hint means the whole image and true allows backup. OR-ing FLAG_SYSTEM
            // with FLAG_LOCK writes the same image to both screens in one call.
            WallpaperManager.getInstance(this.context).setStream(in, null, true,
                    WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        } catch (Throwable t) {
            // Remembered so that closeFinally can attach a close failure beneath this error.
            inError = t;
            throw t;
        } finally {
            CloseableKt.closeFinally(in, inError);
        }
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // Any other method name gets notImplemented, which Dart sees as a MissingPluginException.
        if (!Intrinsics.areEqual(call.method, "setWallpaper")) {
            result.notImplemented();
            return;
        }
        String path = call.argument("path");
        // A missing or empty path is answered with BAD_ARG before any file is opened.
        if (path == null || path.length() == 0) {
            result.error("BAD_ARG", "path \u53c2\u6570\u65e0\u6548", null);
            return;
        }
        // Catches Exception, not Throwable. An IOException from a missing file such as
        // /no/such.png, and any runtime exception from WallpaperManager, become SET_FAILED with
        // the exception's message, or a fixed message when it has none.
        try {
            setWallpaper(new File(path));
            result.success(Boolean.TRUE);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            result.error("SET_FAILED", msg != null ? msg : "\u8bbe\u7f6e\u58c1\u7eb8\u5931\u8d25", null);
        }
    }

    /** 便捷注册：创建 [WallpaperSaver] 实例并绑定到 [FlutterEngine]。 */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The messenger keeps one handler per channel name, so a second registration on the same
         * engine replaces this one.
         */
        public final void registerWith(@NotNull FlutterEngine flutterEngine, @NotNull Context context) {
            Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
            Intrinsics.checkNotNullParameter(context, "context");
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), WallpaperSaver.CHANNEL_NAME)
                    .setMethodCallHandler(new WallpaperSaver(context));
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
