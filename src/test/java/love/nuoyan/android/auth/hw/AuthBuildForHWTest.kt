/*
 * These tests drive AuthBuildForHW under Robolectric against an IapClient whose tasks call their
 * listeners at once. run() starts a job, builds the AuthActivityForHW it launched, lets the test
 * act on that activity and then reads the result. answer() replies to the screen the job opened,
 * by default for a payPms checked against the test's own key.
 */
package love.nuoyan.android.auth.hw

import android.content.Intent
import android.util.Base64
import com.huawei.hms.iap.*
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.support.api.client.Status
import java.security.*
import kotlinx.coroutines.*
import love.nuoyan.android.auth.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthBuildForHWTest {
    private val app = RuntimeEnvironment.getApplication()
    private val build = AuthBuildForHW(app)
    private val keys = keyPair()
    /**
     * Its developerPayload matches the "payload" that answer's default payPms expects.
     */
    private val purchase = """{"developerPayload":"payload"}"""

    private fun run(job: suspend AuthBuildForHW.() -> AuthResult, then: (AuthActivityForHW) -> Unit): AuthResult {
        // Unconfined runs the job on this thread up to its first suspension, so the activity has
        // already been started when the next line looks for it, and setup() then runs its stored
        // action.
        val result = CoroutineScope(Dispatchers.Unconfined).async { build.job() }
        then(Robolectric.buildActivity(AuthActivityForHW::class.java, shadowOf(app).nextStartedActivity).setup().get())
        // getCompleted throws if the job is still suspended, so each test must drive the job to a
        // result.
        return result.getCompleted()
    }

    // Answers the screen that the job opened
    private fun answer(data: Intent, job: suspend AuthBuildForHW.() -> AuthResult = {
        payPms("p", HWPriceType.Consumable, "payload", Base64.encodeToString(keys.public.encoded, 0))
    }) = run(job) { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, -1, data) } }

    private fun keyPair() = KeyPairGenerator.getInstance("RSA").genKeyPair()

    /**
     * This signs content with the given key, so passing a fresh keyPair() gives a signature that
     * the test's public key rejects.
     */
    private fun paid(content: String, signer: KeyPair = keys) = Intent().putExtra("returnCode", 0)
        .putExtra("inAppPurchaseData", content).putExtra("inAppDataSignature", Signature.getInstance("SHA256WithRSA").run {
            initSign(signer.private)
            update(content.toByteArray())
            Base64.encodeToString(sign(), 0)
        })

    private fun AuthResult.msg() = (this as AuthResult.Error).msg

    private fun AuthResult.data() = (this as AuthResult.Success).data

    @Test
    fun payCheck() {
        assertTrue(answer(Intent().putExtra("returnCode", 0)) { payCheck() } is AuthResult.Success)
        assertEquals("支付登录失败", answer(Intent()) { payCheck() }.msg())
    }

    @Test
    fun payPms() = assertEquals(purchase, answer(paid(purchase)).data())

    @Test
    fun payResultErrors() {
        // An empty Intent parses to returnCode 60000 and a null errMsg.
        assertEquals("支付失败 code: 60000; msg: null", answer(Intent()).msg())
        assertEquals("签名校验失败", answer(paid(purchase, keyPair())).msg())
        // "{}" has no developerPayload, so optString gives an empty string, which differs from
        // "payload".
        assertEquals("developerPayload 不一致", answer(paid("{}")).msg())
    }

    @Test
    fun payCheckFailures() {
        // Each exception goes straight to the listener, and these Status objects carry no
        // resolution.
        fun failure(e: Exception) = run({ payCheck() }) { PayCheckFailureListener(it, build).onFailure(e) }.msg()!!
        assertTrue(failure(IapApiException(Status(60050, "x"))).startsWith("未登陆"))
        assertTrue(failure(IapApiException(Status(60054, "x"))).startsWith("暂未支持地区"))
        assertEquals("code: 1; msg: x", failure(IapApiException(Status(1, "x"))))
        assertEquals("x", failure(Exception("x")))
    }

    @Test
    fun payConsumeAndPurchaseHistoryQuery() = runBlocking {
        IapClient.owned["token"] = purchase
        // Consuming moves the token from owned to consumed, which the history query then lists.
        // The second consume fails because the token is no longer owned.
        assertEquals(purchase, build.payConsume("token").data())
        assertEquals(listOf(purchase), build.purchaseHistoryQuery(HWPriceType.Consumable).data())
        assertTrue(build.payConsume("token") is AuthResult.Error)
    }

    @Test
    fun payProductQuery() = runBlocking {
        val info = build.payProductQuery(HWPriceType.Subscription, listOf("a")).data() as List<*>
        // Subscription's code 2 comes back as the product's priceType.
        assertEquals(2, (info.single() as ProductInfo).priceType)
    }
}
