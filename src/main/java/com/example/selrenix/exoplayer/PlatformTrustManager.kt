/*
 * Wraps the system's default X509 trust manager, looked up once per instance at construction, and
 * forwards server-chain checks to it.
 */
package com.example.selrenix.exoplayer

import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * X509TrustManager：服务器证书链交给系统默认信任库校验。
 */
class PlatformTrustManager : X509TrustManager {
    /**
     * A null KeyStore makes the factory use the system trust store; first() throws if no
     * X509TrustManager is offered, so construction fails.
     */
    private val platformTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) {}
    override fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String
    ) = platformTrustManager.checkServerTrusted(chain, authType)
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
