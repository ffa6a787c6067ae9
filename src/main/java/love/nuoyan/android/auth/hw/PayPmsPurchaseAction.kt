/*
 * Starts an in-app purchase for one product when invoked with the activity. It builds a
 * PurchaseIntentReq and asks the IAP client for a purchase intent. On success it registers an
 * activity-result callback, then launches the returned resolution with request code 4444. The
 * callback forwards the returned data, the public key and the payload to build.payResult. Failures
 * at any stage go to build.resultError.
 */
package love.nuoyan.android.auth.hw

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import love.nuoyan.android.auth.HWPriceType

/**
 * developerPayload is both sent in the request and handed to payResult with the returned data.
 * publicKey may be null and is passed on unchanged.
 */
class PayPmsPurchaseAction(
    private val productId: String,
    private val priceType: HWPriceType,
    private val developerPayload: String,
    private val build: AuthBuildForHW,
    private val publicKey: String?
) :
    (AuthActivityForHW) -> Unit {
    override fun invoke(activity: AuthActivityForHW) {
        // 创建 PurchaseIntentReq 对象
        val req = PurchaseIntentReq().apply {
            // The qualified this is needed because inside apply the bare names resolve to the
            // request's own properties, so productId = productId would assign the property to
            // itself.
            this.productId = this@PayPmsPurchaseAction.productId
            // The request stores the type's code value, not the HWPriceType itself.
            this.priceType = this@PayPmsPurchaseAction.priceType.code
            this.developerPayload = this@PayPmsPurchaseAction.developerPayload
        }
        // 调用 createPurchaseIntent 方法创建 IAP 商品购买订单
        val task = Iap.getIapClient(activity).createPurchaseIntent(req)
        // 添加成功监听器
        task.addOnSuccessListener(object : OnSuccessListener<PurchaseIntentResult> {
            // This runs when creating the purchase intent succeeded. The status is then expected
            // to carry a resolution for the user to complete.
            override fun onSuccess(result: PurchaseIntentResult) {
                val status = result.status
                // 检查状态是否有解决方案
                if (status.hasResolution()) {
                    // This catches any Exception, broader than the SendIntentException caught in
                    // PayCheckFailureListener.
                    try {
                        // The handler is registered before the resolution starts, so the payment
                        // screen's result has somewhere to go. A result with any other request
                        // code is reported as an error rather than ignored.
                        AuthActivityForHW.setCallbackActivityResult { requestCode, resultCode, data ->
                            if (requestCode == 4444) {
                                // resultCode is not checked, so payResult receives the returned
                                // data for every outcome of the payment screen.
                                build.payResult(activity, data, publicKey, developerPayload)
                            } else {
                                build.resultError("requestCode 异常：$requestCode", activity)
                            }
                        }
                        // 启动解决方案并设置请求码为 4444
                        status.startResolutionForResult(
                            activity,
                            4444
                        )
                    } catch (exp: Exception) {
                        // 捕获异常并返回错误信息
                        build.resultError("支付失败: ${exp.message}", activity, exp)
                    }
                } else {
                    // 返回没有解决方案的错误信息
                    build.resultError(status.toString(), activity)
                }
            }
        })  // 添加失败监听器
            .addOnFailureListener(object : OnFailureListener {
                // IAP errors report their status text. Other exceptions report their full stack
                // trace as the message.
                override fun onFailure(e: Exception) {
                    // 检查异常是否是 IapApiException 类型
                    if (e is IapApiException) {
                        // 返回 IAP API 异常的状态信息
                        build.resultError(e.status.toString(), activity, e)
                    } else {
                        // 返回其他异常的堆栈跟踪信息
                        build.resultError(e.stackTraceToString(), activity, e)
                    }
                }
            })
    }
}
