/*
 * Turns a failed payment-environment check from the HMS task API into a result on the build
 * object. Status 60050 with a resolution is handled later: the code registers an activity-result
 * callback on AuthActivityForHW, then launches the login screen with request code 6666. That order
 * matters, because the callback must be in place before the screen returns. Every other failure is
 * reported through build.resultError right away, with the status code and message when the
 * exception is an IapApiException.
 */
package love.nuoyan.android.auth.hw

import android.content.IntentSender
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.util.IapClientHelper

/**
 * 支付服务初始化失败
 */
class PayCheckFailureListener(
    private val activity: AuthActivityForHW,
    private val build: AuthBuildForHW
) : OnFailureListener {

    /**
     * Each path reports to build, either at once or later through the registered activity-result
     * callback.
     */
    override fun onFailure(e: Exception) {
        if (e is IapApiException) {
            if (e.status.statusCode == 60050) {
                // 未登录：调起登录界面，引导用户先登录华为帐号
                if (e.status.hasResolution()) {
                    try {
                        // The request code checked inside this callback must equal the 6666 passed
                        // to startResolutionForResult below, or every login return is treated as a
                        // failure.
                        AuthActivityForHW.setCallbackActivityResult { requestCode, resultCode, data ->
                            // 处理支付初始化返回
                            if (requestCode == 6666 && data != null && IapClientHelper.parseRespCodeFromIntent(data) == 0) {
                                // 初始化成功
                                build.resultSuccess(null, null, activity)
                            } else {
                                // Also reached when the code matches but data is null or the
                                // parsed response code is not 0. resultCode is never checked.
                                build.resultError("支付登录失败", activity)
                            }
                        }
                        e.status.startResolutionForResult(activity, 6666)
                    } catch (exp: IntentSender.SendIntentException) {
                        // 账号登录失败
                        build.resultError(
                            "未登陆，调起登录界面失败: ${exp.message}",
                            activity,
                            e
                        )
                    }
                } else {
                    // 账号登录失败
                    build.resultError("未登陆，调起登录界面失败: ${e.message}", activity, e)
                }
            } else if (e.status.statusCode == 60054) {
                // 暂未支持的地区
                build.resultError(
                    "暂未支持地区 code: ${e.status.statusCode}; msg: ${e.status.statusMessage}",
                    activity,
                    e
                )
            } else {
                // Other IAP codes report errorString, while the 60054 branch reports
                // statusMessage.
                build.resultError(
                    "code: ${e.status.statusCode}; msg: ${e.status.errorString}",
                    activity,
                    e
                )
            }
        } else {
            // Non-IAP exceptions pass their message, which may be null.
            build.resultError(e.message, activity, e)
        }
    }
}
