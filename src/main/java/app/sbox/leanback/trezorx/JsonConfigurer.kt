/*
 * Sets lenient parsing, coercion of invalid input values and ignoring of unknown keys on a Json
 * builder.
 */
package app.sbox.leanback.trezorx

import kotlinx.serialization.json.JsonBuilder

object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            isLenient = true
            coerceInputValues = true
            ignoreUnknownKeys = true
        }
    }
}
