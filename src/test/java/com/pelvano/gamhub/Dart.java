/*
 * Test helper that sends one MethodCall to a channel and records how the handler answered. kind
 * becomes success, error or notImplemented, and value or code is filled to match. kind stays null
 * while no answer has arrived.
 */
package com.pelvano.gamhub;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in the tests: sends a call through the engine's messenger and keeps its reply. */
final class Dart implements MethodChannel.Result {
    String kind;
    Object value;
    String code;

    /**
     * Returns as soon as send does, so the caller's fields are already filled only if the handler
     * answered synchronously; a deferred answer, such as requestPermission's, fills them later.
     */
    static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart reply = new Dart();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        kind = "error";
        code = errorCode;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }
}
