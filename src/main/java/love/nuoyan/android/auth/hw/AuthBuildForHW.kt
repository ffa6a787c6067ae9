/*
 * Each public suspend method stores a one-shot completion in callback and then starts work.
 * resultSuccess and resultError wrap the outcome, hand it to that completion and finish the
 * activity if one is given. payCheck and payPms make their HMS calls inside AuthActivityForHW,
 * while the consume and query calls go through iap with the plain context. payResult checks the
 * Intent a payment screen returns and ends the pending task. There is only one callback field, so
 * starting a second task before the first has a result replaces the first task's completion.
 */
package love.nuoyan.android.auth.hw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.*
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import love.nuoyan.android.auth.AuthResult
import love.nuoyan.android.auth.HWPriceType
import org.json.JSONObject

/**
 * 华为应用内支付：每个任务挂起到结果交给 callback
 */
class AuthBuildForHW(private val context: Context) {
    /**
     * This holds the pending task's completion, and result() clears it before invoking it, so
     * later reports for the same task are ignored.
     */
    private var callback: ((AuthResult) -> Unit)? = null

    suspend fun payCheck(): AuthResult = suspendCancellableCoroutine { coroutine ->
        callback = { coroutine.resume(it) }
        // isEnvReady succeeding gives Success with no data, and failures go to
        // PayCheckFailureListener, which gets the activity and this builder.
        AuthActivityForHW.start(context) { activity ->
            Iap.getIapClient(activity).isEnvReady()
                .addOnSuccessListener { resultSuccess(null, null, activity) }
                .addOnFailureListener(PayCheckFailureListener(activity, this))
        }
    }

    suspend fun payPms(productId: String, priceType: HWPriceType, developerPayload: String, publicKey: String?): AuthResult =
        suspendCancellableCoroutine { coroutine ->
            callback = PayPmsResultCallback(coroutine)
            AuthActivityForHW.start(context, PayPmsPurchaseAction(productId, priceType, developerPayload, this, publicKey))
        }

    /**
     * iap pairs a factory for the result callback with an IapClient call and picks what becomes
     * the Success data, which here is the consumed purchase data.
     */
    suspend fun payConsume(purchaseToken: String) = iap(::PayConsumeResultCallback, {
        consumeOwnedPurchase(ConsumeOwnedPurchaseReq().apply { this.purchaseToken = purchaseToken })
    }) { it.consumePurchaseData }

    suspend fun payProductQuery(priceType: HWPriceType, productIds: List<String>) = iap(::PayProductQueryResultCallback, {
        obtainProductInfo(ProductInfoReq().apply { this.priceType = priceType.code; this.productIds = productIds })
    }) { it.productInfoList }

    suspend fun purchaseHistoryQuery(priceType: HWPriceType) = iap(::PurchaseHistoryQueryResultCallback, {
        obtainOwnedPurchaseRecord(OwnedPurchasesReq().apply { this.priceType = priceType.code })
    }) { it.inAppPurchaseDataList }

    // 无需 Activity 的任务
    private suspend fun <T> iap(
        callback: (CancellableContinuation<AuthResult>) -> (AuthResult) -> Unit,
        task: IapClient.() -> Task<T>,
        data: (T) -> Any?
    ): AuthResult = suspendCancellableCoroutine { coroutine ->
        this.callback = callback(coroutine)
        // No activity is passed, so result() has nothing to finish.
        Iap.getIapClient(context).task()
            .addOnSuccessListener { resultSuccess(null, data(it), null) }
            .addOnFailureListener { resultError(it.message, null, it) }
    }

    // 校验支付界面的返回
    fun payResult(activity: Activity, data: Intent?, publicKey: String?, developerPayload: String) {
        val info = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)
        val purchaseData = info.inAppPurchaseData
        // The checks run in order: return code, then the signature only when publicKey is given,
        // then the payload. If purchaseData is null, the let gives null, which never equals the
        // String developerPayload, so it fails as a mismatch. For example, data
        // {"developerPayload":"a"} with developerPayload "a" and no key succeeds.
        when {
            info.returnCode != 0 -> resultError("支付失败 code: ${info.returnCode}; msg: ${info.errMsg}", activity)
            publicKey != null && !verify(purchaseData, info.inAppDataSignature, publicKey) -> resultError("签名校验失败", activity)
            purchaseData?.let { JSONObject(it).optString("developerPayload") } != developerPayload ->
                resultError("developerPayload 不一致", activity)
            else -> resultSuccess(null, purchaseData, activity)
        }
    }

    /**
     * Any exception, such as a bad Base64 key, a null sign or null content hitting !!, yields
     * false.
     */
    private fun verify(content: String?, sign: String?, publicKey: String) = runCatching {
        Signature.getInstance("SHA256WithRSA").run {
            initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, 0))))
            update(content!!.toByteArray())
            verify(Base64.decode(sign, 0))
        }
    }.getOrDefault(false)

    fun resultSuccess(msg: String?, data: Any?, activity: Activity?) = result(AuthResult.Success(msg, data), activity)

    fun resultError(msg: String?, activity: Activity?, exception: Throwable? = null) = result(AuthResult.Error(msg, exception), activity)

    private fun result(result: AuthResult, activity: Activity?) {
        // The callback is taken and cleared before it is invoked, so a repeated report finds null.
        callback.also { callback = null }?.invoke(result)
        activity?.finish()
    }
}
