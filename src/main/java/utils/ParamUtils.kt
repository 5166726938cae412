/*
 * Null-tolerant helpers for form bodies: null yields an empty string, and a value passes through
 * or becomes name=value&.
 */
package utils

object ParamUtils {
    fun checkNull(value: String?): String = value ?: ""

    /** One form field with its trailing separator, or nothing for a missing value. */
    fun addToPostParams(name: String, value: String?): String = if (value == null) "" else "$name=$value&"
}
