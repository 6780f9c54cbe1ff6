/*
 * Times every HTTP call through the chain and reports it to NetworkLogger, including calls that
 * throw. The report is built in the finally block. It holds the duration and the status, which is
 * 0 when no response arrived. It also holds the first 200 characters of each body and the URL,
 * with pin, password and sid values masked by maskSecrets, plus a header summary that shows only
 * whether Authorization was set. Exceptions from the chain are rethrown after logging.
 */
package com.lorsario.cobrosnative1.data.remote

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

/**
 * The PIN, password and session id are logged as "***", wherever they stand: in a form or a query
 * (sid=...), in a JSON answer ("sid":"...") or in a multipart part (name="sid").
 */
private val secretValues = listOf(
    Regex("""\b(pin|password|sid)=[^&\s]*""") to "$1=***",
    Regex(""""(pin|password|sid)"\s*:\s*"[^"]*""") to "\"$1\":\"***",
    Regex("""(name="(?:pin|password|sid)"(?:\r\n[^\r\n]+)*\r\n\r\n)[^\r\n]*""") to "$1***"
)

/**
 * Applies the patterns in order, each to the previous output; for example "pin=1234&x=1" becomes
 * "pin=***&x=1".
 */
private fun maskSecrets(text: String): String =
    secretValues.fold(text) { masked, (regex, replacement) -> regex.replace(masked, replacement) }

class NetworkMonitorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startTime = System.nanoTime()
        var response: Response? = null
        var errorMessage: String? = null
        var statusCode = 0

        try {
            response = chain.proceed(request)
            statusCode = response.code
        } catch (e: Exception) {
            errorMessage = e.message
            // Rethrown so the caller still sees the failure; the finally block logs it first with
            // this message.
            throw e
        } finally {
            val endTime = System.nanoTime()
            val durationMs = TimeUnit.NANOSECONDS.toMillis(endTime - startTime)

            // Read request body safely (limit size)
            val reqBody = try {
                val buffer = Buffer()
                request.body?.writeTo(buffer)
                val charset = request.body?.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                maskSecrets(buffer.readString(charset).take(200)) // limit to 200 chars
            } catch (e: Exception) {
                "Error reading request body"
            }

            // Read response body safely (limit size)
            val resBody = try {
                if (response?.body != null) {
                    val source = response.body!!.source()
                    // Loads the whole response into the source's buffer so its start can be read
                    // here.
                    source.request(Long.MAX_VALUE) // Buffer everything
                    val buffer = source.buffer
                    val charset = response.body!!.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                    // Reading a clone leaves the buffered bytes in place, so the caller still
                    // receives the full body.
                    maskSecrets(buffer.clone().readString(charset).take(200)) // limit to 200 chars
                } else null
            } catch (e: Exception) {
                "Error reading response body"
            }

            // Extract some headers
            val token = request.header("Authorization")
            val headers = buildString {
                append("Host: ").append(request.url.host).append(" | ")
                append("Auth: ").append(if (token.isNullOrEmpty()) "None" else "Bearer ***") // Hide token for security
            }

            NetworkLogger.log(
                url = maskSecrets(request.url.toString()),
                method = request.method,
                status = statusCode,
                durationMs = durationMs,
                reqBody = reqBody,
                resBody = resBody,
                headers = headers,
                error = errorMessage
            )
        }

        // Non-null here, since every path where proceed failed has already rethrown.
        return response!!
    }
}
