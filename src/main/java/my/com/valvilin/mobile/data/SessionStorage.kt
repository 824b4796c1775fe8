/*
 * Each nullable getter pairs with a saver that accepts null, while installId's return type
 * guarantees a non-null value.
 */
package my.com.valvilin.mobile.data

/**
 * Where the refresh token, the last company code and login id, and the install id are kept.
 */
interface SessionStorage {
    fun lastCompanyCode(): String?
    fun saveLastCompanyCode(code: String?)
    fun lastLoginId(): String?
    fun saveLastLoginId(loginId: String?)
    fun loadRefreshToken(): String?
    fun saveRefreshToken(token: String?)
    fun installId(): String
}
