/*
 * Callers branch on Success, carrying data, or Error, carrying the cause.
 */
package love.nuoyan.android.auth

/**
 * 授权、支付等操作的结果
 */
sealed class AuthResult {
    class Success(val msg: String?, val data: Any?) : AuthResult()
    class Error(val msg: String?, val exception: Throwable?) : AuthResult()
}
