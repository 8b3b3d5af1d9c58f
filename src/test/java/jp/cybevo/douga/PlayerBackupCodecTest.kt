/*
 * Unit tests of PlayerBackupCodec's JSON: round trips, refusal of a bad version, missing settings
 * or a bad entry, clamping of out-of-range settings, defaults for absent fields, and history
 * deduplication and trimming.
 */
package jp.cybevo.douga

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlayerBackupCodecTest {
    private val video = RecentMedia("content://media/1", "踊り.mp4", MediaKind.VIDEO, 12_345, 200)
    private val audio = RecentMedia("content://media/2", "曲.mp3", MediaKind.AUDIO, 0, 100)
    private val backup = PlayerBackup(listOf(video, audio), 0.8f, true, false, 5)

    /**
     * Encodes the valid backup, edits the parsed tree and re-serializes it, so each case differs
     * from a good file in one place.
     */
    private fun withRoot(change: JSONObject.() -> Unit) = JSONObject(PlayerBackupCodec.encode(backup)).apply(change).toString()

    @Test
    fun encodeThenDecodeKeepsHistoryAndSettings() {
        assertEquals(backup, PlayerBackupCodec.decode(PlayerBackupCodec.encode(backup)))
    }

    @Test
    fun refusesUnknownOrMissingVersionMissingSettingsAndABadEntry() {
        assertThrows(IllegalArgumentException::class.java) { PlayerBackupCodec.decode(withRoot { put("schemaVersion", 2) }) }
        assertThrows(IllegalArgumentException::class.java) { PlayerBackupCodec.decode(withRoot { remove("schemaVersion") }) }
        assertThrows(Exception::class.java) { PlayerBackupCodec.decode(withRoot { remove("settings") }) }
        assertThrows(Exception::class.java) {
            PlayerBackupCodec.decode(withRoot { getJSONArray("history").getJSONObject(1).put("kind", "PHOTO") })
        }
        assertThrows(IllegalArgumentException::class.java) {
            PlayerBackupCodec.decode(withRoot { getJSONArray("history").getJSONObject(0).put("uri", " ") })
        }
    }

    @Test
    fun clampsSettingsAndDefaultsWhatIsMissing() {
        // Out-of-range values are clamped: speed 9.0 becomes 2.0 and count-in 99 becomes 10, while
        // 0.1 and -4 become 0.5 and 0.
        val high = PlayerBackupCodec.decode(withRoot { getJSONObject("settings").put("speed", 9.0).put("countInSeconds", 99) })
        assertEquals(2.0f, high.playbackSpeed)
        assertEquals(10, high.countInSeconds)
        val low = PlayerBackupCodec.decode(withRoot { getJSONObject("settings").put("speed", 0.1).put("countInSeconds", -4) })
        assertEquals(0.5f, low.playbackSpeed)
        assertEquals(0, low.countInSeconds)
        // An empty settings object falls back to 1.0, off, off and 3, and an absent history
        // becomes an empty list, whereas an absent settings object is refused.
        val empty = PlayerBackupCodec.decode(withRoot { put("settings", JSONObject()); remove("history") })
        assertEquals(PlayerBackup(emptyList(), 1.0f, false, false, 3), empty)
    }

    @Test
    fun historyDropsDuplicatesAndKeepsTheNewestThirty() {
        val many = (1..40).map { RecentMedia("content://media/$it", "$it", MediaKind.AUDIO, -5, it.toLong()) }
        // Forty entries played at times 1 to 40 with position -5, plus a second copy of entry 40
        // played at 50.
        val decoded = PlayerBackupCodec.decode(PlayerBackupCodec.encode(backup.copy(history = many + many.last().copy(lastPlayedAt = 50))))
        // The copy collapses into one entry, the order is newest first, only the newest 30 remain
        // (40 down to 11), and the negative position becomes 0.
        assertEquals((40 downTo 11).map { "content://media/$it" }, decoded.history.map { it.uri })
        assertEquals(0, decoded.history.first().positionMs)
    }
}
