/*
 * An Application subclass that overrides no lifecycle method. Its one addition is a static helper,
 * Companion.setCollectionAuth, which passes a consent flag straight to JCollectionAuth.setAuth.
 */
package com.pelvano.gamhub;

import android.app.Application;
import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * 应用入口（清单中的 application）。
 */
public final class YimiApplication extends Application {
    public static final @NotNull Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /** 将用户的隐私授权结果交给推送 SDK。 */
        public final void setCollectionAuth(@NotNull Context context, boolean enable) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Nothing is kept here; each call simply passes the newest value on, and the last one
            // wins.
            JCollectionAuth.setAuth(context, enable);
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
