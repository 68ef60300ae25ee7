// Stand-in for the push SDK's consent switch (cn.jiguang, served by no registry here): keeps the user's
// answer in the app's preferences; it collects nothing.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static final String PREFS = "jcollection_auth";

    public static void setAuth(Context context, boolean enable) {
        // This only stores the flag, whereas the SDK also gates its collection on it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("auth", enable).apply();
    }

    public static boolean getAuth(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("auth", false);
    }
}
