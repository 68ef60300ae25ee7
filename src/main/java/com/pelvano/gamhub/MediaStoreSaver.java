/*
 * Copies a local file named by the Dart side into shared storage and replies with the resulting
 * Uri string. onMethodCall checks the "saveImage" arguments and passes them to saveImage. On
 * Android 10 and later, saveImage inserts a pending MediaStore row, streams the file into it, then
 * clears the pending flag. On older versions it copies the file into the app-specific external
 * directory. The collection argument chooses pictures or downloads and defaults to downloads. Any
 * exception is reported back as SAVE_FAILED.
 */
package com.pelvano.gamhub;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 把一个本地缓存文件"保存到系统相册/下载目录"。
 *
 * <p>通道：{@code com.pelvano.gamhub/media_store}，方法 {@code saveImage({ path, fileName, collection })}，
 * 返回保存后的 Uri 字符串。
 */
public final class MediaStoreSaver implements MethodChannel.MethodCallHandler {
    public static final @NotNull Companion Companion = new Companion(null);

    private static final @NotNull String CHANNEL_NAME = "com.pelvano.gamhub/media_store";

    /**
     * Supplies the content resolver and the external files directory; MainActivity passes itself
     * at registration.
     */
    private final @NotNull Context context;

    public MediaStoreSaver(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * 按文件名后缀近似猜测 MIME 类型，缺省回落到 jpeg。
     */
    private final @NotNull String guessMimeType(@NotNull String fileName) {
        // The suffix match ignores case, so "A.PNG" gives image/png. A name such as "photo.bmp" or
        // one with no extension is labelled image/jpeg. Only the name is examined, never the file
        // contents.
        return StringsKt.endsWith(fileName, ".png", true) ? "image/png"
                : StringsKt.endsWith(fileName, ".gif", true) ? "image/gif"
                : StringsKt.endsWith(fileName, ".webp", true) ? "image/webp"
                : StringsKt.endsWith(fileName, ".svg", true) ? "image/svg+xml"
                : StringsKt.endsWith(fileName, ".avif", true) ? "image/avif"
                : "image/jpeg";
    }

    /**
     * 把本地文件保存出去，返回目标 Uri。
     * Android 10+：collection="gallery" 走 [MediaStore.Images.Media]，其余走 [MediaStore.Downloads]。
     * Android 9 及以下复制到应用专属外部存储目录。
     */
    private final @NotNull Uri saveImage(@NotNull File src, @NotNull String fileName, @NotNull String collection) throws IOException {
        // Only the exact string "gallery" selects the image collection. Any other value, including
        // "Gallery", goes to downloads.
        boolean isGallery = Intrinsics.areEqual(collection, "gallery");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", guessMimeType(fileName));
            values.put("relative_path", isGallery ? (Environment.DIRECTORY_PICTURES + "/ImageDownloader") : Environment.DIRECTORY_DOWNLOADS);
            // A pending entry stays hidden from other apps while its bytes are written; the flag
            // is cleared only after the copy succeeds.
            values.put("is_pending", 1);
            ContentResolver resolver = this.context.getContentResolver();
            Uri targetCollection = isGallery ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // insert returns null when the provider refuses the row. Nothing has been created in
            // that case, so the code throws without deleting anything.
            Uri uri = resolver.insert(targetCollection, values);
            if (uri == null) {
                throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u7cfb\u7edf\u5b58\u50a8\u8bb0\u5f55");
            }
            OutputStream out;
            // If opening the output stream throws or yields null, the just-inserted row is deleted
            // before rethrowing, so no empty pending entry is left.
            try {
                out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IllegalStateException("\u65e0\u6cd5\u5199\u5165\u7cfb\u7edf\u5b58\u50a8\u76ee\u5f55");
                }
            } catch (Exception e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            // 写入失败时删除已插入的记录
            try {
                // closeFinally closes each stream, input before output. When a copy error is
                // already in flight, any close failure is attached to it as suppressed rather than
                // replacing it.
                Throwable outError = null;
                try {
                    FileInputStream fileInputStream = new FileInputStream(src);
                    Throwable inError = null;
                    try {
                        ByteStreamsKt.copyTo(fileInputStream, out, 8192);
                    } catch (Throwable t) {
                        inError = t;
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(fileInputStream, inError);
                    }
                } catch (Throwable t) {
                    outError = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(out, outError);
                }
            } catch (Exception e) {
                // A failed copy or close removes the row, so a half-written file is not left in
                // the collection.
                resolver.delete(uri, null, null);
                throw e;
            }
            // values is cleared and reused, so the update changes only is_pending and leaves the
            // name, type and path set at insert.
            values.clear();
            values.put("is_pending", 0);
            resolver.update(uri, values, null, null);
            return uri;
        } else {
            // On older versions the file goes under the Pictures or Downloads subdirectory of the
            // app's own external files directory, without the extra ImageDownloader folder used on
            // Android 10 and later.
            String dir = isGallery ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
            // getExternalFilesDir returns null when external storage is unavailable. The exception
            // thrown here reaches Dart as SAVE_FAILED.
            File out = this.context.getExternalFilesDir(dir);
            if (out == null) {
                throw new IllegalStateException("\u5916\u90e8\u5b58\u50a8\u4e0d\u53ef\u7528");
            }
            if (!out.exists()) {
                // The result of mkdirs is ignored. If the directory still does not exist, the copy
                // below throws.
                out.mkdirs();
            }
            File target = new File(out, fileName);
            // Passing overwrite=true replaces any existing file with the same name in that
            // directory.
            FilesKt.copyTo(src, target, true, 8192);
            return Uri.fromFile(target);
        }
    }

    @Override
    public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (!Intrinsics.areEqual(call.method, "saveImage")) {
            result.notImplemented();
            return;
        }
        String path = call.argument("path");
        String fileName = call.argument("fileName");
        String collection = call.argument("collection");
        // A missing collection becomes "downloads", which saveImage treats as "not gallery".
        if (collection == null) {
            collection = "downloads";
        }
        // A missing or empty path or fileName is rejected with BAD_ARG before storage is touched.
        // A path to a file that does not exist passes this check and fails later as SAVE_FAILED.
        if (path == null || path.length() == 0 || fileName == null || fileName.length() == 0) {
            result.error("BAD_ARG", "path/fileName \u53c2\u6570\u65e0\u6548", null);
            return;
        }
        try {
            String uri = saveImage(new File(path), fileName, collection).toString();
            result.success(uri);
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // When the exception has no message, a fixed fallback message is sent instead.
            result.error("SAVE_FAILED", msg != null ? msg : "\u4fdd\u5b58\u5931\u8d25", null);
        }
    }

    /** 便捷注册：创建 [MediaStoreSaver] 实例并绑定到 [FlutterEngine]。 */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Each call creates a new handler bound to the given context and, unlike
         * DeviceInfoPlugin's registerWith, returns nothing.
         */
        public final void registerWith(@NotNull FlutterEngine flutterEngine, @NotNull Context context) {
            Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
            Intrinsics.checkNotNullParameter(context, "context");
            new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), MediaStoreSaver.CHANNEL_NAME)
                    .setMethodCallHandler(new MediaStoreSaver(context));
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
