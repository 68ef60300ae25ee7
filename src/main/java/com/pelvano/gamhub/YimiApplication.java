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
    public static final @NotNull Companion_2 Companion_2 = new Companion_2(null);

    public static final class Companion_2 {
        private Companion_2() {
        }

        /** 将用户的隐私授权结果交给推送 SDK。 */
        public final void setCollectionAuth(@NotNull Context context, boolean enable) {
            Intrinsics.checkNotNullParameter(context, "context");
            JCollectionAuth.setAuth(context, enable);
        }

        public /* synthetic */ Companion_2(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
