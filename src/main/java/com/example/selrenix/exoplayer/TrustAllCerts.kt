package com.example.selrenix.exoplayer

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * 接受任何证书链的 X509TrustManager，不做任何校验。
 */
class TrustAllCerts : X509TrustManager {
    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) {}
    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
