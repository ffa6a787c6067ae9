package love.nuoyan.android.auth.hw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.huawei.hms.iap.Iap
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import love.nuoyan.android.auth.AuthResult
import love.nuoyan.android.auth.HWPriceType
import org.json.JSONObject

/**
 * 华为应用内支付：每个任务挂起，直到结果交给 callback
 */
class AuthBuildForHW(private val context: Context) {
    private var callback: ((AuthResult) -> Unit)? = null

    // 检查支付服务，未登录时调起登录界面
    suspend fun payCheck(): AuthResult = suspendCancellableCoroutine { coroutine ->
        callback = { coroutine.resume(it) }
        AuthActivityForHW.start(context) { activity ->
            Iap.getIapClient(activity).isEnvReady()
                .addOnSuccessListener { resultSuccess(null, null, activity) }
                .addOnFailureListener(PayCheckFailureListener(activity, this))
        }
    }

    // 购买商品，成功时 data 为 inAppPurchaseData
    suspend fun payPms(productId: String, priceType: HWPriceType, developerPayload: String, publicKey: String?): AuthResult =
        suspendCancellableCoroutine { coroutine ->
            callback = PayPmsResultCallback(coroutine)
            AuthActivityForHW.start(context, PayPmsPurchaseAction(productId, priceType, developerPayload, this, publicKey))
        }

    // 支付界面的返回：校验返回码、签名 (publicKey 不为空时) 和 developerPayload
    fun payResult(activity: Activity, data: Intent?, publicKey: String?, developerPayload: String) {
        val info = Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)
        val purchaseData = info.inAppPurchaseData
        when {
            info.returnCode != 0 -> resultError("支付失败 code: ${info.returnCode}; msg: ${info.errMsg}", activity)
            publicKey != null && !verify(purchaseData, info.inAppDataSignature, publicKey) -> resultError("签名校验失败", activity)
            purchaseData?.let { JSONObject(it).optString("developerPayload") } != developerPayload ->
                resultError("developerPayload 不一致", activity)
            else -> resultSuccess(null, purchaseData, activity)
        }
    }

    private fun verify(content: String?, sign: String?, publicKey: String) = runCatching {
        Signature.getInstance("SHA256WithRSA").run {
            initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, 0))))
            update(content!!.toByteArray())
            verify(Base64.decode(sign, 0))
        }
    }.getOrDefault(false)

    fun resultSuccess(msg: String?, data: Any?, activity: Activity?) = result(AuthResult.Success(msg, data), activity)

    fun resultError(msg: String?, activity: Activity?, exception: Throwable? = null) = result(AuthResult.Error(msg, exception), activity)

    // 结果只交给 callback 一次
    private fun result(result: AuthResult, activity: Activity?) {
        callback.also { callback = null }?.invoke(result)
        activity?.finish()
    }
}
