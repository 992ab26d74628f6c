/*
 * JSON's null, for a put whose value may be missing: put(key, null) would drop the key instead.
 */
package app.ink.music

import org.json.JSONObject

val JSON_NULL: Any = JSONObject.NULL
