/*
 * Converts a PlayerBackup to and from a versioned, pretty-printed JSON document that holds
 * playback settings and a history array. encode writes the schema version, an export timestamp, a
 * settings object and one object per history item. decode rejects any other schema version, then
 * rebuilds the history and settings. Along the way it clamps numbers into allowed ranges, falls
 * back to defaults for missing settings, and removes duplicate history entries by URI before
 * keeping the 30 newest.
 */
package jp.cybevo.douga

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PlayerBackupCodec {
    /**
     * Written by encode and required exactly by decode, so a document with a different version is
     * rejected.
     */
    private const val SCHEMA_VERSION = 1

    private const val JSON_SCHEMA_VERSION = "schemaVersion"
    private const val JSON_EXPORTED_AT = "exportedAt"
    private const val JSON_SETTINGS = "settings"
    private const val JSON_HISTORY = "history"

    private const val JSON_SPEED = "speed"
    private const val JSON_REPEAT = "repeat"
    private const val JSON_SHUFFLE = "shuffle"
    private const val JSON_COUNT_IN_SECONDS = "countInSeconds"

    private const val JSON_URI = "uri"
    private const val JSON_NAME = "name"
    private const val JSON_KIND = "kind"
    private const val JSON_POSITION = "position"
    private const val JSON_LAST_PLAYED = "lastPlayed"

    /**
     * Bounds that decode clamps imported settings into; for example a stored speed of 3.0 becomes
     * 2.0, and a count-in of 15 becomes 10.
     */
    private const val MIN_SPEED = 0.5f
    private const val MAX_SPEED = 2.0f
    private const val DEFAULT_SPEED = 1.0f
    private const val DEFAULT_COUNT_IN_SECONDS = 3
    private const val MAX_COUNT_IN_SECONDS = 10
    private const val MAX_HISTORY_ITEMS = 30

    @Throws(JSONException::class)
    fun encode(
        backup: PlayerBackup,
        exportedAt: Long = System.currentTimeMillis(),
    ): String {
        // The exportedAt parameter defaults to the current clock but can be passed a fixed value,
        // and toString(2) indents the output by two spaces.
        val root = JSONObject()
            .put(JSON_SCHEMA_VERSION, SCHEMA_VERSION)
            .put(JSON_EXPORTED_AT, exportedAt)
            .put(
                JSON_SETTINGS,
                JSONObject()
                    .put(JSON_SPEED, backup.playbackSpeed)
                    .put(JSON_REPEAT, backup.repeatEnabled)
                    .put(JSON_SHUFFLE, backup.shuffleEnabled)
                    .put(JSON_COUNT_IN_SECONDS, backup.countInSeconds),
            )
        val historyArray = JSONArray()
        // The enum name is stored so that decode can map it back with valueOf, and history order
        // is kept as given.
        backup.history.forEach { item ->
            historyArray.put(
                JSONObject()
                    .put(JSON_URI, item.uri)
                    .put(JSON_NAME, item.displayName)
                    .put(JSON_KIND, item.kind.name)
                    .put(JSON_POSITION, item.positionMs)
                    .put(JSON_LAST_PLAYED, item.lastPlayedAt),
            )
        }
        root.put(JSON_HISTORY, historyArray)
        return root.toString(2)
    }

    @Throws(JSONException::class)
    fun decode(serialized: String): PlayerBackup {
        val root = JSONObject(serialized)
        // optInt yields -1 when the key is absent, so a missing version fails the same check as an
        // unknown one.
        if (root.optInt(JSON_SCHEMA_VERSION, -1) != SCHEMA_VERSION) {
            throw IllegalArgumentException("対応していないバックアップ形式です")
        }
        // Settings are required and getJSONObject throws JSONException without them, while a
        // missing history array only yields an empty list.
        val settings = root.getJSONObject(JSON_SETTINGS)
        val historyArray = root.optJSONArray(JSON_HISTORY) ?: JSONArray()
        // getString and valueOf throw on a missing field or an unknown kind, so one bad entry
        // fails the whole decode; distinctBy keeps the first entry per URI in file order before
        // sorting, e.g. 40 entries with 2 repeats become 38, of which the 30 newest stay.
        val history = (0 until historyArray.length()).map { index ->
            val item = historyArray.getJSONObject(index)
            val uri = item.getString(JSON_URI)
            require(uri.isNotBlank()) { "履歴のURIが空です" }
            RecentMedia(
                uri = uri,
                displayName = item.getString(JSON_NAME),
                kind = MediaKind.valueOf(item.getString(JSON_KIND)),
                positionMs = item.optLong(JSON_POSITION, 0L).coerceAtLeast(0),
                lastPlayedAt = item.optLong(JSON_LAST_PLAYED, 0L).coerceAtLeast(0),
            )
        }
            .distinctBy { item -> item.uri }
            .sortedByDescending { item -> item.lastPlayedAt }
            .take(MAX_HISTORY_ITEMS)
        // A non-finite speed fails takeIf and falls back to 1.0, while a finite one is clamped,
        // e.g. 0.25 becomes 0.5; missing flags default to false and count-in to 3.
        return PlayerBackup(
            history = history,
            playbackSpeed = settings
                .optDouble(JSON_SPEED, DEFAULT_SPEED.toDouble())
                .toFloat()
                .takeIf(Float::isFinite)
                ?.coerceIn(MIN_SPEED, MAX_SPEED)
                ?: DEFAULT_SPEED,
            repeatEnabled = settings.optBoolean(JSON_REPEAT, false),
            shuffleEnabled = settings.optBoolean(JSON_SHUFFLE, false),
            countInSeconds = settings
                .optInt(JSON_COUNT_IN_SECONDS, DEFAULT_COUNT_IN_SECONDS)
                .coerceIn(0, MAX_COUNT_IN_SECONDS),
        )
    }
}
