package com.brinorio.audiograb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun updateFailsWithoutTheReleaseServerThenInstallsItsReleaseOnce() {
        val dart = DartSide()
        assertEquals(listOf("success", null), dart.call("init"))
        val failed = dart.call("update")
        assertEquals("YTDLP_ERROR", failed[1])
        assertTrue(failed[3] as String, (failed[3] as String).endsWith("update=failed: failed to update youtube-dl"))
        val server = ProcessBuilder("stubs/release-server.py", "target/aar/library/res/raw/ytdlp").inheritIO().start()
        try {
            dart.waitFor { runCatching { Socket("127.0.0.1", 443).close() }.isSuccess }
            assertEquals(listOf("success", "DONE"), dart.call("update"))
            assertEquals(listOf("success", "ALREADY_UP_TO_DATE"), dart.call("update"))
        } finally {
            server.destroy()
        }
    }
}
