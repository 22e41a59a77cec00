/*
 * Runs an embedded NanoHTTPD server on a local port that relays media and API requests for the
 * app's playback sources. serve routes each request by its URI. /proxy goes to dispatchProxy,
 * which picks a handler from the do parameter: a loaded JAR, a Python module called through
 * Chaquopy, a local JS proxy server, or an outbound HTTP fetch. /action notifies a callback, and
 * DASH or TS-segment style URIs are parsed into parameters and handed to Python. The companion
 * object holds the running instance, its port and a shared cache, and registerSite is what starts
 * the server. Most handler failures become text error responses rather than exceptions.
 */
package app.channel

import network.ResponseStream
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.selrenix.jar.JarLoader
import com.example.selrenix.TvBoxApp
import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD

/**
 * Each instance owns its own lazily built OkHttp client, and registerSite creates and starts an
 * instance only while the companion's instance is null.
 */
class ProxyHandler(port: Int, @JvmField val context: Context) : NanoHTTPD(port) {
    companion object {
        /**
         * Serves as the monitor that serializes registerSite, so two concurrent first calls cannot
         * each start a server; stop also delegates to it.
         */
        val reporter = StartupDns()
        /**
         * Shared across request threads: registerSite stores jarKey → apiClassName and "site" →
         * the latest jarKey, so each new registration replaces the current site.
         */
        @JvmField val cache = ConcurrentHashMap<String, Any>()
        /**
         * Assigned by registerSite only while it is null, so later registrations reuse the running
         * server.
         */
        @JvmField var instance: ProxyHandler? = null
        /**
         * Stays -1 until the server starts, then holds the port the OS assigned, read back from
         * listeningPort because the server is built with port 0.
         */
        @JvmField var port: Int = -1
        /**
         * Invoked by handleAction with the path of a finished danmaku download; while null, the
         * notification is skipped.
         */
        @JvmField var flutterCallback: ((String) -> Unit)? = null

        // Records the site (the one /proxy?do=jar serves) and starts the server on a free port when none runs
        @JvmStatic
        fun registerSite(jarKey: String, apiClassName: String) {
            synchronized(reporter) {
                cache[jarKey] = apiClassName
                cache["site"] = jarKey
                if (instance == null) {
                    // Port 0 lets the OS choose the port. activity!! throws if the app has no
                    // activity yet; the cache entries are already written, instance stays null,
                    // and a later call can try again.
                    val server = ProxyHandler(0, TvBoxApp.getInstance().activity!!.applicationContext)
                    // start() binds the socket, so listeningPort below holds the real port.
                    server.start()
                    instance = server
                    port = server.listeningPort
                    StartupDns.logInfo(server.context, "ProxyServer", "原生代理服务器已启动", mapOf("port" to port))
                }
            }
        }

        fun stop() = reporter.stopProxyServer()

        /**
         * Escapes a value for the JSON string literals that proxyPython and proxyDash build by
         * hand. Backslashes are doubled first so the backslashes added by the later replacements
         * are not doubled again; e.g. a"b becomes a\"b and a line break becomes the two characters
         * \n.
         */
        @JvmStatic
        fun escapeJson(value: String): String {
            return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
        }

        /**
         * Always answers 200 "OK". Only do=refresh with type=danmaku and a non-empty path fires
         * flutterCallback, and an exception thrown by the callback is logged rather than sent to
         * the client. Missing or null parameters read as empty strings.
         */
        fun handleAction(session: IHTTPSession): Response {
            val params = session.parms.mapValues { it.value ?: "" }
            val action = params["do"] ?: ""
            val type = params["type"] ?: ""
            val path = params["path"] ?: ""
            Log.d("ProxyServer", "处理 Action 请求: do=$action, type=$type, path=$path")

            if (action == "refresh" && type == "danmaku" && path.isNotEmpty()) {
                Log.d("ProxyServer", "弹幕下载完成，通知 Flutter 刷新: $path")
                try {
                    flutterCallback?.invoke(path)
                } catch (e: Exception) {
                    Log.w("ProxyServer", "通知 Flutter 弹幕刷新失败: ${e.message}")
                }
            }
            return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/plain", "OK")
        }

        /**
         * Fetches videoUrl with HttpURLConnection and hands its body stream straight to the
         * NanoHTTPD response without buffering, so the upstream connection stays open while the
         * client reads. Fixed Origin, Referer and User-Agent headers are sent on every request.
         */
        fun streamProxy(session: IHTTPSession, videoUrl: String): Response {
            try {
                Log.d("ProxyServer", "流式代理请求: ${videoUrl.take(100)}...")

                val url = URL(videoUrl)
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 60000
                connection.doInput = true
                connection.instanceFollowRedirects = true

                connection.setRequestProperty("Origin", "https://www.bilibili.com")
                connection.setRequestProperty("Referer", "https://www.bilibili.com")
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:130.0) Gecko/20100101 Firefox/130.0")
                // NanoHTTPD stores request header names in lower case, hence the lookup by
                // "range"; forwarding it lets a player seek and receive 206 partial content.
                session.headers?.get("range")?.let {
                    connection.setRequestProperty("Range", it)
                    Log.d("ProxyServer", "设置 Range 头: $it")
                }

                val responseCode = connection.responseCode
                val contentType = connection.contentType ?: "application/octet-stream"
                val contentLength = connection.contentLengthLong

                Log.d("ProxyServer", "流代理响应: code=$responseCode, contentType=$contentType, contentLength=$contentLength")

                // For codes of 400 and up, HttpURLConnection throws when inputStream is read, so
                // the error body is taken instead; errorStream may be null, which the next check
                // turns into a 500.
                val inputStream = if (responseCode >= 400) {
                    connection.errorStream
                } else {
                    connection.inputStream
                }

                if (inputStream == null) {
                    connection.disconnect()
                    return NanoHTTPD.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "No input stream")
                }

                // lookup returns null for codes NanoHTTPD has no Status constant for, and those
                // are reported as 200 OK.
                val status = when (responseCode) {
                    200 -> Status.OK
                    206 -> Status.PARTIAL_CONTENT
                    else -> Status.lookup(responseCode) ?: Status.OK
                }

                // A zero or missing (-1) upstream length is passed on as -1, meaning the size is
                // unknown.
                val response = if (contentLength > 0) {
                    NanoHTTPD.newFixedLengthResponse(status, contentType, inputStream, contentLength)
                } else {
                    NanoHTTPD.newFixedLengthResponse(status, contentType, inputStream, -1L)
                }

                // Copies the first value of each upstream header except Transfer-Encoding and
                // Connection, which concern only the upstream hop. The status-line entry of
                // headerFields has a null key and is skipped.
                connection.headerFields?.forEach { (key, values) ->
                    if (key != null && !listOf("transfer-encoding", "connection").contains(key.lowercase())) {
                        values?.firstOrNull()?.let { value ->
                            response.addHeader(key, value)
                        }
                    }
                }

                return response
            } catch (e: Exception) {
                Log.e("ProxyServer", "流式代理请求失败: ${e.message}", e)
                return NanoHTTPD.newFixedLengthResponse(
                    Status.INTERNAL_ERROR,
                    "text/plain",
                    "Stream proxy error: ${e.message}"
                )
            }
        }

        /**
         * Turns a Python body into a byte stream. Python bytes objects, recognised by "bytes" in
         * the text of their type, are converted directly. Any other value is taken as its str()
         * text, which is base64-decoded when isBase64 is set and otherwise encoded as UTF-8. Any
         * failure, such as invalid base64, returns null, and callers then send body.toString() as
         * plain text.
         */
        fun toInputStream(body: PyObject?, isBase64: Boolean): ByteArrayInputStream? {
            if (body == null) return null

            try {
                val className = body.type().toString()
                if (className.contains("bytes")) {
                    val bytes = body.toJava(ByteArray::class.java)
                    return ByteArrayInputStream(bytes)
                }

                val text = body.toString()

                // A data URI such as data:video/mp2t;base64,QUJD is cut at the marker, and only
                // the text after it, QUJD, is decoded.
                if (isBase64 && text.contains("base64,")) {
                    val base64Data = text.split("base64,")
                    val bytes = Base64.decode(base64Data[1], Base64.DEFAULT)
                    return ByteArrayInputStream(bytes)
                } else if (isBase64) {
                    val bytes = Base64.decode(text, Base64.DEFAULT)
                    return ByteArrayInputStream(bytes)
                } else {
                    return ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                Log.e("ProxyServer", "获取输入流失败: ${e.message}")
                return null
            }
        }

        /**
         * Values of the do parameter that dispatchProxy switches on; proxyTsSegment and proxyDash
         * always set DO_PY.
         */
        const val DO_JAR = "jar"
        const val DO_JS = "js"
        const val DO_PY = "py"
        const val DO_HTTP = "http"
    }

    // 通用 HTTP 代理只转发到外部地址：直连回环、局域网、链路本地地址（含重定向后）时拒绝
    val clientProvider: Lazy<OkHttpClient> = lazy {
        // Built on first use by the do=http branch and then reused by this server instance. A
        // network interceptor runs after the route is chosen, so it sees the resolved IP of every
        // hop, including redirects OkHttp follows. Routes through a proxy are not checked, because
        // their socket address is the proxy's.
        OkHttpClient.Builder().addNetworkInterceptor { chain ->
            val route = chain.connection()!!.route()
            val address = route.socketAddress.address
            // isAnyLocalAddress covers the wildcard address. Throwing an IOException fails the
            // whole call, and the do=http catch turns it into a 500.
            if (route.proxy.type() == Proxy.Type.DIRECT && (address.isLoopbackAddress || address.isSiteLocalAddress ||
                    address.isLinkLocalAddress || address.isAnyLocalAddress)) {
                throw IOException("拒绝转发到内网地址: ${address.hostAddress}")
            }
            chain.proceed(chain.request())
        }.build()
    }

    fun proxyTsSegment(session: IHTTPSession): Response {
        val params = LinkedHashMap<String, String>()
        var uriPath = session.uri
        // Both "/&" and "/" prefixes are stripped so that the first pair parses as key=value.
        if (uriPath.startsWith("/&")) {
            uriPath = uriPath.substring(2)
        } else if (uriPath.startsWith("/")) {
            uriPath = uriPath.substring(1)
        }

        val urlIndex = uriPath.indexOf("url=")
        if (urlIndex >= 0) {
            // urlIndex - 1 also drops the & just before url=.
            val beforeUrl = if (urlIndex > 0) uriPath.substring(0, urlIndex - 1) else ""
            val afterUrl = uriPath.substring(urlIndex + 4)

            if (beforeUrl.isNotEmpty()) {
                for (param in beforeUrl.split("&")) {
                    val eqIndex = param.indexOf('=')
                    // eqIndex > 0 skips pieces with an empty name or no '=' at all. URLDecoder
                    // throws on a malformed % escape, and serve reports that as a 500.
                    if (eqIndex > 0) {
                        params[param.substring(0, eqIndex)] = URLDecoder.decode(param.substring(eqIndex + 1), "UTF-8")
                    }
                }
            }
            params["url"] = afterUrl
        } else {
            for (param in uriPath.split("&")) {
                val eqIndex = param.indexOf('=')
                if (eqIndex > 0) {
                    params[param.substring(0, eqIndex)] = URLDecoder.decode(param.substring(eqIndex + 1), "UTF-8")
                }
            }
        }

        // A url from the query string fills in only when the path supplied none; every other query
        // parameter overwrites path values of the same name.
        session.parms.forEach { (key, value) ->
            if (key != "url" || !params.containsKey("url")) {
                params[key] = value ?: ""
            }
        }

        // Headers are merged last and overwrite parameters of the same name, so Python also
        // receives headers such as range.
        session.headers?.forEach { (key, value) ->
            params[key] = value ?: ""
        }

        params["do"] = DO_PY
        Log.d("ProxyServer", "TS段代理参数: $params")
        return proxyPython(params)
    }

    /**
     * Flattens the request into one map, merging query parameters, then headers, then POST body
     * entries, with each step overwriting same-named keys. It then picks a handler by do, and a
     * missing or unknown do goes to proxyJar.
     */
    fun dispatchProxy(session: IHTTPSession): Response {
        val params = LinkedHashMap<String, String>()
        session.parms.forEach { (key, value) ->
            params[key] = value ?: ""
        }

        session.headers?.forEach { (key, value) ->
            params[key] = value ?: ""
        }

        // POST request: merge the parsed body into the parameters
        if (session.method == NanoHTTPD.Method.POST) {
            try {
                val bodyMap = LinkedHashMap<String, String>()
                // A body that fails to parse is logged and ignored, so the request still proceeds
                // with the query and header values.
                session.parseBody(bodyMap)
                bodyMap.forEach { (key, value) ->
                    params[key] = value
                }
            } catch (e: Exception) {
                Log.w("ProxyServer", "解析POST body失败: ${e.message}")
            }
        }

        Log.d("ProxyServer", "代理参数: $params")

        val doValue = params["do"] ?: DO_JAR

        return when (doValue) {
            DO_JAR -> proxyJar(params)
            DO_JS -> {
                // Forward to a local JS proxy server, trying ports 9979..9999 in turn
                try {
                    // The raw query string is forwarded unchanged, so the JS server receives the
                    // same parameters, including do=js.
                    val queryString = session.queryParameterString ?: ""

                    // Tries 21 ports in turn. The first port that answers with any status ends the
                    // search; only a ConnectException or another exception moves on to the next
                    // port.
                    for (port in 9979 until 10000) {
                        try {
                            val targetUrl = "http://127.0.0.1:${port}/proxy?${queryString}"
                            Log.d("ProxyServer", "尝试转发 JS 代理请求到端口 $port: $targetUrl")

                            val url = URL(targetUrl)
                            val connection = url.openConnection() as HttpURLConnection
                            connection.requestMethod = session.method.name
                            connection.connectTimeout = 5000
                            connection.readTimeout = 60000
                            connection.doInput = true

                            session.headers?.forEach { (key, value) ->
                                if (!listOf("host", "content-length", "transfer-encoding").contains(key.lowercase())) {
                                    connection.setRequestProperty(key, value)
                                }
                            }

                            val responseCode = connection.responseCode
                            val contentType = connection.contentType ?: "application/octet-stream"

                            Log.d("ProxyServer", "JS 代理响应: code=$responseCode, contentType=$contentType")

                            val inputStream = if (responseCode >= 400) {
                                connection.errorStream
                            } else {
                                connection.inputStream
                            }

                            // use closes the stream even when reading fails
                            val responseBody = inputStream?.use { it.readBytes() } ?: ByteArray(0)

                            Log.d("ProxyServer", "JS 代理响应体大小: ${responseBody.size} 字节")

                            val status = Status.lookup(responseCode) ?: Status.OK
                            val response = NanoHTTPD.newFixedLengthResponse(
                                status,
                                contentType,
                                ByteArrayInputStream(responseBody),
                                responseBody.size.toLong()
                            )

                            connection.headerFields?.forEach { (key, values) ->
                                if (key != null && !listOf("content-length", "transfer-encoding", "connection").contains(key.lowercase())) {
                                    values?.firstOrNull()?.let { value ->
                                        response.addHeader(key, value)
                                    }
                                }
                            }

                            connection.disconnect()
                            return response
                        } catch (e: ConnectException) {
                            Log.d("ProxyServer", "端口 $port 连接失败，尝试下一个端口")
                        } catch (e: Exception) {
                            Log.w("ProxyServer", "转发到端口 $port 失败: ${e.message}")
                        }
                    }

                    // 所有端口都失败了
                    Log.e("ProxyServer", "无法找到 JS 代理服务器")
                    // Reached only when every port refused or failed: 503.
                    NanoHTTPD.newFixedLengthResponse(
                        Status.SERVICE_UNAVAILABLE,
                        "text/plain",
                        "JS proxy server not available"
                    )
                } catch (e: Exception) {
                    Log.e("ProxyServer", "JS 代理处理失败: ${e.message}", e)
                    NanoHTTPD.newFixedLengthResponse(
                        Status.INTERNAL_ERROR,
                        "text/plain",
                        "JS proxy error: ${e.message}"
                    )
                }
            }
            DO_PY -> proxyPython(params)
            DO_HTTP -> {
                try {
                    // Requires a non-blank url parameter and answers 400 without one.
                    val url = params["url"]
                    if (url.isNullOrBlank()) {
                        return NanoHTTPD.newFixedLengthResponse(
                            Status.BAD_REQUEST,
                            "text/plain",
                            "Missing url parameter"
                        )
                    }

                    Log.d("ProxyServer", "通用HTTP代理: ${session.method.name} $url")

                    StartupDns.logInfo(context, "ProxyServer", "通用HTTP代理请求", mapOf(
                        "method" to session.method.name,
                        "url" to url
                    ))

                    val client = clientProvider.value
                    val requestBuilder = Request.Builder().url(url)

                    session.headers?.forEach { (key, value) ->
                        val lowerKey = key.lowercase()
                        // Leaving out Accept-Encoding lets OkHttp ask for gzip itself and
                        // decompress transparently, so the client receives plain bytes.
                        if (!listOf("host", "connection", "accept-encoding", "content-length").contains(lowerKey)) {
                            requestBuilder.header(key, value)
                        }
                    }

                    // Only HEAD keeps its method; POST and every other method are sent upstream as
                    // a GET without a body.
                    val request = when (session.method.name) {
                        "GET" -> requestBuilder.get().build()
                        "HEAD" -> requestBuilder.head().build()
                        else -> requestBuilder.get().build()
                    }

                    // execute() blocks this NanoHTTPD worker thread until the upstream response
                    // headers arrive or the call fails.
                    val response = client.newCall(request).execute()
                    val responseBody = response.body

                    // The MIME type comes from the body's parsed content type, then the raw
                    // Content-Type header, then a binary default.
                    val mimeType = responseBody?.contentType()?.toString()
                        ?: response.header("Content-Type")
                        ?: "application/octet-stream"

                    val status = Status.lookup(response.code) ?: Status.OK

                    val nanoResponse = if (responseBody != null) {
                        val inputStream = responseBody.byteStream()
                        // ResponseStream receives the OkHttp response together with its body
                        // stream, and NanoHTTPD reads from that wrapper while sending.
                        val wrapperStream = ResponseStream(response, inputStream)
                        val contentLength = responseBody.contentLength()
                        // OkHttp reports -1 when the length is unknown, for example after
                        // transparent gzip decoding, and that value is passed on as is.
                        if (contentLength >= 0) {
                            NanoHTTPD.newFixedLengthResponse(status, mimeType, wrapperStream, contentLength)
                        } else {
                            NanoHTTPD.newFixedLengthResponse(status, mimeType, wrapperStream, -1L)
                        }
                    } else {
                        NanoHTTPD.newFixedLengthResponse(status, mimeType, "")
                    }

                    // Hop-by-hop headers and Content-Length are not copied; all other upstream
                    // headers are, one addHeader call per header line.
                    response.headers.forEach { (name, value) ->
                        if (!listOf("transfer-encoding", "connection", "content-length").contains(name.lowercase())) {
                            nanoResponse.addHeader(name, value)
                        }
                    }

                    // The wildcard CORS header lets browser-based callers on any origin read the
                    // proxied response.
                    nanoResponse.addHeader("Access-Control-Allow-Origin", "*")

                    StartupDns.logInfo(context, "ProxyServer", "通用HTTP代理响应", mapOf(
                        "method" to session.method.name,
                        "url" to url,
                        "statusCode" to response.code
                    ))

                    nanoResponse
                } catch (e: Exception) {
                    Log.e("ProxyServer", "通用HTTP代理失败: ${e.message}", e)
                    StartupDns.logError(context, "ProxyServer", "通用HTTP代理失败", mapOf(
                        "method" to session.method.name,
                        "url" to (params["url"] ?: ""),
                        "error" to (e.message ?: e.javaClass.simpleName)
                    ))
                    NanoHTTPD.newFixedLengthResponse(
                        Status.INTERNAL_ERROR,
                        "text/plain",
                        "HTTP proxy error: ${e.message}"
                    )
                }
            }
            else -> proxyJar(params)
        }
    }

    /**
     * Calls JarLoader's proxyLocal with the merged parameters and expects a list of status,
     * content type, body and an optional header map. A null result retries the same parameters
     * through proxyPython, and fewer than three items give a 500. A non-numeric status reads as
     * 200, and a null content type as application/octet-stream.
     */
    fun proxyJar(params: LinkedHashMap<String, String>): Response {
        try {
            Log.d("ProxyServer", "调用 JAR proxyLocal, params: $params")

            val resultList = JarLoader.get().proxyLocal(params)

            if (resultList == null) {
                Log.w("ProxyServer", "JAR proxyLocal 返回 null，尝试 Python 代理")
                return proxyPython(params)
            }

            if (resultList.size < 3) {
                Log.e("ProxyServer", "JAR proxyLocal 返回格式无效: size=${resultList.size}")
                return NanoHTTPD.newFixedLengthResponse(
                    Status.INTERNAL_ERROR,
                    "text/plain",
                    "Invalid JAR proxy result format"
                )
            }

            val statusCode = (resultList[0] as? Number)?.toInt() ?: 200
            val contentType = resultList[1]?.toString() ?: "application/octet-stream"
            val body = resultList[2]
            @Suppress("UNCHECKED_CAST")
            val headers = if (resultList.size > 3) resultList[3] as? Map<String, String> else null

            Log.d("ProxyServer", "JAR proxyLocal 响应: statusCode=$statusCode, contentType=$contentType")

            // A 302 that has a Location header becomes an empty-bodied redirect carrying all the
            // returned headers. A 302 without Location falls through and is sent with its body.
            if (statusCode == 302 && headers != null) {
                val location = headers["Location"]
                if (location != null) {
                    Log.d("ProxyServer", "JAR 代理重定向到: $location")
                    val response = NanoHTTPD.newFixedLengthResponse(
                        Status.REDIRECT,
                        contentType,
                        ""
                    )
                    response.addHeader("Location", location)
                    headers.forEach { (key, value) ->
                        if (key != "Location") {
                            response.addHeader(key, value)
                        }
                    }
                    return response
                }
            }

            // An InputStream is streamed as is, byte arrays and UTF-8 strings are wrapped, and any
            // other non-null value is sent as its toString(). A null body leaves bodyStream null,
            // and the branch below then sends an empty string.
            val bodyStream: InputStream? = when (body) {
                is InputStream -> body
                is ByteArray -> ByteArrayInputStream(body)
                is String -> ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
                else -> body?.toString()?.toByteArray(Charsets.UTF_8)?.let { ByteArrayInputStream(it) }
            }

            val status = Status.lookup(statusCode) ?: Status.OK
            val response = if (bodyStream != null) {
                NanoHTTPD.newFixedLengthResponse(status, contentType, bodyStream, -1L)
            } else {
                NanoHTTPD.newFixedLengthResponse(status, contentType, body?.toString() ?: "")
            }

            headers?.forEach { (key, value) ->
                response.addHeader(key, value)
            }

            return response
        } catch (e: Exception) {
            Log.e("ProxyServer", "JAR 代理处理失败: ${e.message}", e)
            return NanoHTTPD.newFixedLengthResponse(
                Status.INTERNAL_ERROR,
                "text/plain",
                "JAR proxy error: ${e.message}"
            )
        }
    }

    fun proxyPython(params: LinkedHashMap<String, String>): Response {
        try {
            val py = Python.getInstance()
            val pyModule = py.getModule("proxy_handler")

            val paramsJson = params.entries.joinToString(",", "{", "}") { (key, value) ->
                "\"$key\":\"${escapeJson(value.toString())}\""
            }

            Log.d("ProxyServer", "调用 Python localProxy, params: $paramsJson")

            val result: PyObject? = pyModule.callAttr("handle_proxy", paramsJson)

            if (result == null) {
                return NanoHTTPD.newFixedLengthResponse(
                    Status.INTERNAL_ERROR,
                    "text/plain",
                    "Python proxy returned null"
                )
            }

            val resultList = result.asList()
            if (resultList.size < 3) {
                return NanoHTTPD.newFixedLengthResponse(
                    Status.INTERNAL_ERROR,
                    "text/plain",
                    "Invalid proxy result format"
                )
            }

            // toInt on a status that is not an integer throws, and the catch reports it as a 500.
            val statusCode = resultList[0].toInt()
            val contentType = resultList[1].toString()
            val body = resultList[2]
            val headers = if (resultList.size > 3 && resultList[3] != null) {
                try {
                    resultList[3].asMap().mapKeys { it.key.toString() }.mapValues { it.value.toString() }
                } catch (e: Exception) {
                    null
                }
            } else null
            val isBase64 = if (resultList.size > 4) resultList[4]?.toInt() == 1 else false

            // A null stream here means the conversion failed, and the text branch below sends
            // body.toString() instead.
            val bodyStream = toInputStream(body, isBase64)

            if (statusCode == 302 && headers != null) {
                val location = headers["Location"]
                if (location != null) {
                    val response = NanoHTTPD.newFixedLengthResponse(
                        Status.REDIRECT,
                        contentType,
                        ""
                    )
                    response.addHeader("Location", location)
                    headers.forEach { (key, value) ->
                        if (key != "Location") {
                            response.addHeader(key, value)
                        }
                    }
                    return response
                }
            }

            val status = Status.lookup(statusCode) ?: Status.OK
            val response = if (bodyStream != null) {
                NanoHTTPD.newFixedLengthResponse(status, contentType, bodyStream, -1L)
            } else {
                NanoHTTPD.newFixedLengthResponse(status, contentType, body?.toString() ?: "")
            }

            headers?.forEach { (key, value) ->
                response.addHeader(key, value)
            }

            return response
        } catch (e: Exception) {
            Log.e("ProxyServer", "Python 代理处理失败: ${e.message}", e)
            return NanoHTTPD.newFixedLengthResponse(
                Status.INTERNAL_ERROR,
                "text/plain",
                "Python proxy error: ${e.message}"
            )
        }
    }

    /**
     * Parses path-style parameters like proxyTsSegment, but splits every &-separated piece at its
     * first '=', so values may contain '=' but not '&'. For type video or audio, it asks Python
     * for the stream URL and, on a 302 with Location, proxies that URL through streamProxy so the
     * client's Range header is honoured. Every other type goes straight to proxyPython.
     */
    fun proxyDash(session: IHTTPSession): Response {
        val params = LinkedHashMap<String, String>()
        var uri = session.uri
        if (uri.startsWith("/&")) {
            uri = uri.substring(2)
        } else if (uri.startsWith("/")) {
            uri = uri.substring(1)
        }
        // e.g. type=video&id=7 gives type=video and id=7, while key=a=b gives key → a=b; a piece
        // without '=' is dropped.
        uri.split("&").forEach { param ->
            val parts = param.split("=", limit = 2)
            if (parts.size == 2) {
                params[parts[0]] = URLDecoder.decode(parts[1], "UTF-8")
            }
        }
        // Query parameters overwrite path values of the same name, and headers then overwrite
        // both.
        session.parms.forEach { (key, value) ->
            params[key] = value ?: ""
        }
        session.headers?.forEach { (key, value) ->
            params[key] = value ?: ""
        }

        params["do"] = DO_PY

        Log.d("ProxyServer", "DASH流代理参数: $params")

        val type = params["type"]

        if (type == "video" || type == "audio") {
            try {
                val py = Python.getInstance()
                val pyModule = py.getModule("proxy_handler")

                Log.d("ProxyServer", "获取哔哩哔哩 $type 流 URL")

                val paramsJson = params.entries.joinToString(",", "{", "}") { (key, value) ->
                    "\"$key\":\"${escapeJson(value.toString())}\""
                }
                val result: PyObject? = pyModule.callAttr("handle_proxy", paramsJson)

                if (result == null) {
                    Log.e("ProxyServer", "Python 返回 null")
                    return NanoHTTPD.newFixedLengthResponse(
                        Status.INTERNAL_ERROR,
                        "text/plain",
                        "Python proxy returned null"
                    )
                }

                val resultList = result.asList()
                if (resultList.size < 3) {
                    return NanoHTTPD.newFixedLengthResponse(
                        Status.INTERNAL_ERROR,
                        "text/plain",
                        "Invalid proxy result format"
                    )
                }

                val statusCode = resultList[0].toInt()
                val contentType = resultList[1].toString()
                val headers = if (resultList.size > 3 && resultList[3] != null) {
                    try { resultList[3].asMap().mapKeys { it.key.toString() }.mapValues { it.value.toString() } } catch (e: Exception) { null }
                } else null

                // The redirect is followed here rather than returned to the player, so the
                // upstream request carries streamProxy's fixed headers and the client's Range.
                if (statusCode == 302 && headers != null) {
                    val location = headers["Location"]
                    if (location != null) {
                        Log.d("ProxyServer", "获取到视频 URL: ${location.take(100)}...")
                        return streamProxy(session, location)
                    }
                }

                // Without a usable redirect, the Python result is sent the same way proxyPython
                // sends it.
                Log.w("ProxyServer", "Python 没有返回 302 重定向，statusCode=$statusCode")

                val body = resultList[2]
                val isBase64 = if (resultList.size > 4) resultList[4]?.toInt() == 1 else false
                val bodyStream = toInputStream(body, isBase64)

                val status = Status.lookup(statusCode) ?: Status.OK
                val response = if (bodyStream != null) {
                    NanoHTTPD.newFixedLengthResponse(status, contentType, bodyStream, -1L)
                } else {
                    NanoHTTPD.newFixedLengthResponse(status, contentType, body?.toString() ?: "")
                }

                headers?.forEach { (key, value) ->
                    response.addHeader(key, value)
                }

                return response
            } catch (e: Exception) {
                Log.e("ProxyServer", "哔哩哔哩流代理失败: ${e.message}", e)
                return NanoHTTPD.newFixedLengthResponse(
                    Status.INTERNAL_ERROR,
                    "text/plain",
                    "Stream proxy error: ${e.message}"
                )
            }
        }

        return proxyPython(params)
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val queryString = session.queryParameterString
        Log.d("ProxyServer", "收到请求: $uri?${queryString ?: ""}")

        try {
            return when {
                uri.startsWith("/proxy") -> dispatchProxy(session)
                uri.startsWith("/action") -> handleAction(session)
                uri.startsWith("/type=") || session.parms.containsKey("type") -> {
                    Log.d("ProxyServer", "检测到 DASH 流请求，转发到 localProxy")
                    proxyDash(session)
                }
                (uri.startsWith("/&type=video") || uri.startsWith("/&type=audio")) -> {
                    Log.d("ProxyServer", "检测到 DASH 视频/音频流请求，转发到 localProxy")
                    proxyDash(session)
                }
                uri.startsWith("/&type=") || uri.contains("&type=") -> {
                    Log.d("ProxyServer", "检测到 TS 段请求，转发到 localProxy")
                    proxyTsSegment(session)
                }
                else -> NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found")
            }
        } catch (e: Exception) {
            // Exceptions that escape a handler, such as a malformed % escape in the path, become a
            // 500 text response here.
            Log.e("ProxyServer", "处理请求失败: ${e.message}", e)
            return NanoHTTPD.newFixedLengthResponse(
                Status.INTERNAL_ERROR,
                "text/plain",
                "Error: ${e.message}"
            )
        }
    }
}
