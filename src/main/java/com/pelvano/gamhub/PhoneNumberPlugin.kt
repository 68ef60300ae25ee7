/*
 * Exposes phone-number, device-info and permission queries to Flutter over a method channel.
 * registerWith builds the plugin and binds it to the channel, and onMethodCall then dispatches
 * each call by method name. Every handler replies through result.success with a map carrying a
 * success flag, and only unknown names get notImplemented. The number lookup reads the default
 * line first and falls back to the first active subscription that has a number, then strips
 * spacing, dashes and the 86 country prefix. Permission requests are deferred: results wait in
 * pendingResults and are all answered once the host activity forwards onRequestPermissionsResult,
 * so the activity must make that call for them to complete.
 */
package com.pelvano.gamhub

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 手机号获取 Plugin
 * 自动获取当前设备的手机号，多 SIM 卡时自动选择第一个
 */
class PhoneNumberPlugin(
    private val activity: Activity,
    private val context: Context
) : MethodChannel.MethodCallHandler {

    /**
     * The channel name and error codes are strings the Dart side must match exactly to reach this
     * handler and read the errorCode field.
     */
    companion object {
        private const val CHANNEL = "com.pelvano_game_hub.phone_number"

        private const val ERROR_CODE_PERMISSION_DENIED = "PERMISSION_DENIED"
        private const val ERROR_CODE_PERMISSION_RATIONALE = "PERMISSION_RATIONALE"
        private const val ERROR_CODE_NOT_AVAILABLE = "NOT_AVAILABLE"
        private const val ERROR_CODE_EXCEPTION = "EXCEPTION"
        private const val ERROR_CODE_EMPTY_NUMBER = "EMPTY_NUMBER"

        /**
         * Matched in onRequestPermissionsResult to tell this plugin's permission answer apart from
         * other requests the activity makes.
         */
        private const val PERMISSION_REQUEST_CODE = 1001

        // From Android 11 the line number needs READ_PHONE_NUMBERS as well as READ_PHONE_STATE.
        private val PHONE_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        } else {
            arrayOf(Manifest.permission.READ_PHONE_STATE)
        }

        /**
         * The returned instance is the one the activity must forward permission callbacks to,
         * since it owns the pending results.
         */
        fun registerWith(flutterEngine: FlutterEngine, activity: Activity, context: Context): PhoneNumberPlugin {
            val plugin = PhoneNumberPlugin(activity, context)
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            channel.setMethodCallHandler(plugin)
            return plugin
        }
    }

    /**
     * Results waiting for the permission dialog; a non-empty list means a system request is
     * already in flight.
     */
    private val pendingResults = mutableListOf<MethodChannel.Result>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPhoneNumber" -> handleGetPhoneNumber(result)
            "getDeviceInfo" -> handleGetDeviceInfo(result)
            "checkPermission" -> handleCheckPermission(result)
            "requestPermission" -> handleRequestPermission(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Each path replies with the same four keys, so the Dart side checks success and errorCode
     * rather than catching a channel error.
     */
    private fun handleGetPhoneNumber(result: MethodChannel.Result) {
        try {
            // 检查权限
            if (!hasPhonePermission()) {
                result.success(mapOf(
                    "success" to false,
                    "phoneNumber" to null,
                    "errorCode" to ERROR_CODE_PERMISSION_DENIED,
                    "errorMessage" to "缺少电话权限，请先授权"
                ))
                return
            }

            // Null and empty both lead to EMPTY_NUMBER below.
            val phoneNumber = getPhoneNumberInternal()

            if (!phoneNumber.isNullOrEmpty()) {
                result.success(mapOf(
                    "success" to true,
                    "phoneNumber" to phoneNumber,
                    "errorCode" to null,
                    "errorMessage" to null
                ))
            } else {
                result.success(mapOf(
                    "success" to false,
                    "phoneNumber" to null,
                    "errorCode" to ERROR_CODE_EMPTY_NUMBER,
                    "errorMessage" to "SIM 卡未存储手机号（中国运营商常见情况）"
                ))
            }
        } catch (e: Exception) {
            // A SecurityException rethrown by getPhoneNumberInternal, for example after a
            // permission is revoked between the check and the read, is reported as
            // PERMISSION_DENIED; anything else becomes EXCEPTION.
            result.success(mapOf(
                "success" to false,
                "phoneNumber" to null,
                "errorCode" to if (e is SecurityException) ERROR_CODE_PERMISSION_DENIED else ERROR_CODE_EXCEPTION,
                "errorMessage" to "获取异常: ${e.message}"
            ))
        }
    }

    /**
     * 获取手机号内部实现
     * 默认 SIM 卡无号码时，取第一个有号码的 SIM 卡
     */
    @SuppressLint("MissingPermission")
    private fun getPhoneNumberInternal(): String? {
        // Declared outside the try so that the return after a non-security exception hands back
        // whatever was read before the failure, without the cleaning step.
        var phoneNumber: String? = null

        try {
            // 方法1：尝试从默认 SIM 卡获取
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // This can be null or empty when the SIM stores no number; the subscription scan below
            // covers that case.
            phoneNumber = telephonyManager.line1Number

            // 如果默认 SIM 卡无号码，尝试从 SubscriptionManager 获取第一个 SIM 卡
            if (phoneNumber.isNullOrEmpty()) {
                val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList

                // 遍历所有 SIM 卡，取第一个有号码的
                if (subscriptionInfoList != null) {
                    // Subscriptions are taken in list order: with two SIMs where only the second
                    // has a number, that second number is used.
                    for (info in subscriptionInfoList) {
                        val number = info.number
                        if (!number.isNullOrEmpty()) {
                            phoneNumber = number
                            break
                        }
                    }
                }
            }

            return cleanPhoneNumber(phoneNumber)

        } catch (e: SecurityException) {
            Log.e("PhoneNumberPlugin", "权限不足", e)
            // Rethrown so the caller can map it to PERMISSION_DENIED instead of the general catch
            // below swallowing it.
            throw e
        } catch (e: Exception) {
            Log.e("PhoneNumberPlugin", "获取手机号异常", e)
        }

        return phoneNumber
    }

    /**
     * 清理手机号格式
     */
    private fun cleanPhoneNumber(phoneNumber: String?): String? {
        // Both null and empty input yield null, so callers see a single "no number" value.
        if (phoneNumber.isNullOrEmpty()) return null

        // Example: "+86 138-0013-8000" loses its spaces, then its dashes, then the +86 to become
        // "13800138000".
        var cleaned = phoneNumber
            .replace(Regex("\\s+"), "")
            .replace("-", "")
            .replace("+86", "")

        // This handles a country code written without a plus: "8613800138000" has 13 characters,
        // so the leading 86 is dropped, giving "13800138000". An 11-character number that starts
        // with 86 is kept whole.
        if (cleaned.startsWith("86") && cleaned.length > 11) {
            cleaned = cleaned.substring(2)
        }

        return cleaned
    }

    private fun handleGetDeviceInfo(result: MethodChannel.Result) {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // These basic fields are read before any permission check, so they are filled in even
            // when phone permissions are missing.
            val info = mutableMapOf<String, Any?>(
                "success" to true,
                "sdkVersion" to Build.VERSION.SDK_INT,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "phoneType" to telephonyManager.phoneType,
                "networkOperator" to telephonyManager.networkOperator,
                "networkOperatorName" to telephonyManager.networkOperatorName,
                "simState" to telephonyManager.simState,
                "simOperator" to telephonyManager.simOperator,
                "simOperatorName" to telephonyManager.simOperatorName
            )

            // line1Number, deviceSoftwareVersion and the SIM list are read only with permission, so a
            // missing grant omits these keys instead of failing the whole map.
            if (hasPhonePermission()) {
                info["line1Number"] = telephonyManager.line1Number
                info["deviceSoftwareVersion"] = telephonyManager.deviceSoftwareVersion
            }

            // 多 SIM 卡信息
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Without permission no subscriptions key is added. With permission, each active SIM
            // becomes one map holding its id, slot, number, carrier and display name.
            val subscriptionInfoList = if (hasPhonePermission()) subscriptionManager.activeSubscriptionInfoList else null
            if (subscriptionInfoList != null) {
                val simList = subscriptionInfoList.map { subInfo ->
                    mapOf(
                        "subscriptionId" to subInfo.subscriptionId,
                        "simSlotIndex" to subInfo.simSlotIndex,
                        "number" to subInfo.number,
                        "carrierName" to subInfo.carrierName,
                        "displayName" to subInfo.displayName
                    )
                }
                info["subscriptions"] = simList
            }

            result.success(info)
        } catch (e: Exception) {
            // Any failure replaces the whole reply with success false and the exception message,
            // discarding fields gathered above.
            result.success(mapOf(
                "success" to false,
                "error" to e.message
            ))
        }
    }

    /**
     * This only reports the current grant state and never shows a dialog.
     */
    private fun handleCheckPermission(result: MethodChannel.Result) {
        val hasPermission = hasPhonePermission()
        result.success(mapOf(
            "success" to true,
            "granted" to hasPermission
        ))
    }

    private fun handleRequestPermission(result: MethodChannel.Result) {
        // When permission is already held, the call is answered at once without queueing or
        // prompting.
        if (hasPhonePermission()) {
            result.success(mapOf("success" to true, "granted" to true))
        } else {
            // The reply is deferred until the system calls back through
            // onRequestPermissionsResult. A call made while the prompt is open waits for the same answer.
            pendingResults.add(result)
            // Only the first queued result starts the system request. A second call arriving
            // before the answer makes the size 2 and returns here, and the single callback answers
            // both.
            if (pendingResults.size > 1) return
            ActivityCompat.requestPermissions(
                activity,
                PHONE_PERMISSIONS,
                PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun hasPhonePermission(): Boolean {
        // Every listed permission must be granted. On Android 11 and later, holding only one of
        // READ_PHONE_STATE and READ_PHONE_NUMBERS counts as not granted.
        return PHONE_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The host activity must call this. Other request codes are ignored, so the activity's
     * unrelated permission requests never answer these results.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as denied; otherwise
            // every requested permission must be granted.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            // Every waiting caller gets the same granted value; for example, results [GRANTED,
            // DENIED] give false to all of them.
            pendingResults.forEach { it.success(mapOf(
                "success" to true,
                "granted" to granted
            )) }
            // The results are cleared so a later callback with the same request code cannot reply to
            // the same Result twice.
            pendingResults.clear()
        }
    }
}
