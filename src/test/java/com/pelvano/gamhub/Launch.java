/*
 * Interactive driver that boots the app under Robolectric as a launcher tap would, then lets a
 * person act as the Dart side. main stores an optional push extra in a system property and runs
 * the single JUnit test, whose outcome becomes the process exit code. run() resolves the launcher
 * activity from the manifest and prints every message the app sends to Dart. It then reads input
 * lines until end of input, sending method calls, delivering new intents or answering permission
 * prompts.
 */
package com.pelvano.gamhub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android does, under Robolectric, and plays the Dart side from standard input:
 * {@code <channel> <method> [<JSON object>]}, {@code newIntent <extra>}, {@code allow}, {@code deny}.
 * The first command-line argument, when given, is the push extra of a cold start from a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The same intent extra key that MainActivityTest uses for push data.
     */
    private static final String EXTRA = "cn.jpush.android.EXTRA";

    public static void main(String[] args) {
        if (args.length > 0) {
            // A system property carries the argument because JUnit creates the test instance
            // itself and passes it no arguments.
            System.setProperty("launch.extra", args[0]);
        }
        // Exits with 0 only if run() returns normally. Errors inside the input loop are printed
        // and do not fail the test.
        boolean ok = new JUnitCore().run(Launch.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Taken from the manifest rather than naming MainActivity, so startup follows the
        // launcher's route; without a launcher activity this is null and the next lines throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("launch.extra") != null) {
            intent.putExtra(EXTRA, System.getProperty("launch.extra"));
        }
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // real launch would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        Activity activity = controller.get();
        BinaryMessenger messenger = ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Installed only after setup, so messages the app sent to Dart while starting are not
        // printed.
        messenger.setDartListener((channel, call) ->
                System.out.println("to dart: " + channel + " " + call.method + " " + JSONObject.wrap(call.arguments)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits into at most three words, so a JSON object containing spaces stays whole in
            // words[2]. For example, "com.pelvano.gamhub/wallpaper setWallpaper {"path":
            // "/a.png"}" gives the channel, the method and the JSON text.
            String[] words = line.trim().split("\\s+", 3);
            try {
                // A blank line trims to nothing and split gives a single empty word, so the line
                // is skipped.
                if (words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("newIntent")) {
                    // The extra is everything after the keyword, spaces included; a bare newIntent
                    // gives an empty extra. Copying the launch intent keeps its component and any
                    // other extras.
                    controller.newIntent(new Intent(intent).putExtra(EXTRA, line.trim().substring("newIntent".length()).trim()));
                } else if (words[0].equals("allow") || words[0].equals("deny")) {
                    answerPermissionPrompt(activity, words[0].equals("allow"));
                } else if (words.length < 2) {
                    System.err.println("usage: <channel> <method> [<JSON object>] | newIntent <extra> | allow | deny");
                } else {
                    // With no third word the call carries null arguments. Text that is not a JSON
                    // object throws JSONException, which the catch below prints.
                    Object arguments = words.length > 2 ? new JSONObject(words[2]) : null;
                    // A reply is printed whenever the handler answers. For a call such as
                    // requestPermission that can come after later lines, once allow or deny is
                    // entered.
                    messenger.send(words[0], new MethodCall(words[1], arguments), new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            System.out.println("success " + JSONObject.wrap(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            System.out.println("error " + errorCode + " " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            System.out.println("notImplemented");
                        }
                    });
                }
            } catch (Exception e) {
                System.err.println(e);
            }
        }
    }

    /** Grants the last requested permissions or not, and hands the answer back as the system does. */
    private static void answerPermissionPrompt(Activity activity, boolean allow) {
        // Only the most recent request is answered. With none, a message is printed and nothing
        // changes.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.err.println("no permission prompt");
            return;
        }
        if (allow) {
            // Granting first makes later permission checks agree with the answer. A denial does
            // not revoke grants made earlier.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, so a mixed result cannot be given from
        // here.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer through the activity-result dispatch the platform uses for
        // permission requests, so onRequestPermissionsResult is reached by its normal route and is
        // not called directly.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }
}
