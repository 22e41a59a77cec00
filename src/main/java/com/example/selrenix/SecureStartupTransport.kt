package com.example.selrenix

import app.channel.StartupDns
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The startup client: posts the startup query to the startup endpoint. Its resolver is StartupDns,
 * so it reaches the endpoint's host and no other.
 */
object SecureStartupTransport {
    // The endpoint is a setting (system property), not part of the code
    const val ENDPOINT_PROPERTY = "selrenix.startup.endpoint"

    val endpointUrl: HttpUrl
        get() = (System.getProperty(ENDPOINT_PROPERTY) ?: throw IllegalStateException("启动端点未设置: $ENDPOINT_PROPERTY")).toHttpUrl()

    fun post(q: String, timeoutMs: Long): String {
        val client = OkHttpClient.Builder()
            .dns(StartupDns.INSTANCE)
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder()
            .url(endpointUrl)
            .post(FormBody.Builder().add("q", q).build())
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw IOException("启动请求被拒绝: HTTP ${response.code} $body")
            }
            return body
        }
    }
}
