/*
 * Exercises the plugin end to end through DartSide, against a local HTTP server that serves an
 * ffmpeg-made tone, checking each channel method's replies and the progress stream. The server is
 * built once, lazily, in the companion object and shared by every test. Each test instance gets a
 * fresh DartSide, and so a newly launched activity, plus its own temporary output directory.
 * Replies are compared as the lists Reply records, so index 1 holds the result or error code and
 * index 3 the error details.
 */
package com.brinorio.audiograb

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /** On 127.0.0.1: a 1 s tone at any *.m4a (slow.m4a sends slowly), an RSS feed of n of them, else 404. */
        val base: String by lazy {
            val tone = File(createTempDirectory().toFile(), "tone.m4a")
            // waitFor blocks until ffmpeg exits, so every request serves the finished file.
            ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "sine=duration=1", tone.path).start().waitFor()
            // Port 0 lets the system pick a free port, which base then reads back.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val base = "http://127.0.0.1:${server.address.port}"
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                // n is the text after the first n= up to the next &: feed?n=60&list=RD1 gives 60,
                // and a request with no query gives 0.
                val n = exchange.requestURI.query?.substringAfter("n=")?.substringBefore("&")?.toInt() ?: 0
                // Item i links to /t{i}.m4a, which the .m4a branch serves as the tone, so feed?n=2
                // lists t1.m4a and t2.m4a.
                val items = (1..n).joinToString("") { "<item><enclosure url=\"$base/t$it.m4a\"/></item>" }
                val body = when {
                    path == "/feed" -> "<rss version=\"2.0\"><channel><title>feed</title>$items</channel></rss>".toByteArray()
                    path.endsWith(".m4a") -> tone.readBytes()
                    else -> ByteArray(0)
                }
                val slow = path == "/slow.m4a"
                // A length of -1 sends the 404 with no body; slow.m4a announces 1 shl 20 = 1 048
                // 576 bytes, then writes 1024 chunks of 1024 bytes, one every 100 ms, about 102 s
                // in all.
                exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else if (slow) 1 shl 20 else body.size.toLong())
                // runCatching swallows write failures from a client that stops reading, so close
                // still runs.
                runCatching { if (slow) repeat(1024) { exchange.responseBody.write(body, 0, 1024); Thread.sleep(100) } else exchange.responseBody.write(body) }
                exchange.close()
            }
            // A cached pool lets the slow transfer run while other requests are served.
            server.executor = Executors.newCachedThreadPool()
            server.start()
            base
        }
    }

    /**
     * JUnit builds a new instance for each test, so each test launches its own MainActivity.
     */
    private val dart = DartSide()
    private val out = createTempDirectory().toString()

    @Test
    fun launchRegistersThePluginAndDestroyDropsItsHandlers() {
        // play is not a channel method and gets notImplemented; after destroy, both channel names
        // are gone from the messenger.
        assertEquals(listOf("notImplemented"), dart.call("play"))
        dart.controller.destroy()
        assertNull(dart.handler("ytdlp_flutter"))
        assertNull(dart.handler("ytdlp_flutter/progress"))
    }

    @Test
    fun initRepliesNullEachTime() {
        assertEquals(listOf("success", null), dart.call("init"))
        assertEquals(listOf("success", null), dart.call("init"))
    }

    @Test
    fun getVideoInfoRepliesTheVideosJson() {
        val info = JSONObject(dart.call("getVideoInfo", mapOf("url" to "$base/tone.m4a"))[1] as String)
        assertEquals("tone", info.getString("id"))
        assertEquals("tone", info.getString("title"))
    }

    @Test
    fun getPlaylistInfoRepliesFlatEntriesAndCutsAMixAtFifty() {
        val feed = JSONObject(dart.call("getPlaylistInfo", mapOf("url" to "$base/feed?n=2"))[1] as String)
        val entries = feed.getJSONArray("entries")
        assertEquals(2, entries.length())
        assertEquals("$base/t2.m4a", entries.getJSONObject(1).getString("url"))
        // With list=RD1 and 60 feed items, the reply holds only 50 entries.
        val mix = JSONObject(dart.call("getPlaylistInfo", mapOf("url" to "$base/feed?n=60&list=RD1"))[1] as String)
        assertEquals(50, mix.getJSONArray("entries").length())
    }

    @Test
    fun downloadAudioRepliesTheFileAndStreamsProgress() {
        // With audioFormat mp3 the result path ends in .mp3; without it, the t1 call below keeps
        // .m4a.
        val mp3 = dart.call("downloadAudio", mapOf("url" to "$base/tone.m4a", "outputDir" to out, "taskId" to "a", "audioFormat" to "mp3"))
        assertEquals(listOf("success", "$out/tone.mp3"), mp3)
        assertTrue(File("$out/tone.mp3").exists())
        val event = dart.events.last()
        assertEquals("a", event["taskId"])
        // The types matter here: progress must cross the channel as a Float (100f) and etaSeconds
        // as a Long.
        assertEquals(100f, event["progress"])
        assertTrue(event["etaSeconds"] is Long)
        val m4a = dart.call("downloadAudio", mapOf("url" to "$base/t1.m4a", "outputDir" to out, "taskId" to "b"))
        assertEquals(listOf("success", "$out/t1.m4a"), m4a)
    }

    @Test
    fun cancelDestroysARunningDownload() {
        // send rather than call, so the test can act while the slow download is still running; the
        // first event shows it has started.
        val download = dart.send("downloadAudio", mapOf("url" to "$base/slow.m4a", "outputDir" to out, "taskId" to "s"))
        dart.waitFor { dart.events.isNotEmpty() }
        // cancel answers true for a running task and false for an unknown taskId, and the
        // cancelled download then fails with CANCELLED.
        assertEquals(listOf("success", true), dart.call("cancel", mapOf("taskId" to "s")))
        dart.waitFor { download.value != null }
        assertEquals(listOf("error", "CANCELLED", "cancelled", null), download.value)
        assertEquals(listOf("success", false), dart.call("cancel", mapOf("taskId" to "unknown")))
    }

    @Test
    fun errorsReplyBadArgsOrYtdlpError() {
        val full = mapOf("url" to "$base/tone.m4a", "outputDir" to out, "taskId" to "e")
        // Each required key is dropped from the full map in turn, so downloadAudio is called three
        // times, each time missing one of url, outputDir or taskId; extra keys such as url for
        // cancel are still passed.
        for ((method, keys) in mapOf("getVideoInfo" to listOf("url"), "getPlaylistInfo" to listOf("url"), "downloadAudio" to listOf("url", "outputDir", "taskId"), "cancel" to listOf("taskId"))) {
            for (key in keys) {
                assertEquals(listOf("error", "BAD_ARGS", "$key is required", null), dart.call(method, full - key))
            }
        }
        // The server answers 404 here, so the reply is a YTDLP_ERROR whose details begin with
        // yt-dlp=.
        val missing = dart.call("getVideoInfo", mapOf("url" to "$base/missing"))
        assertEquals("YTDLP_ERROR", missing[1])
        assertTrue(missing[3] as String, (missing[3] as String).startsWith("yt-dlp="))
    }

    @Test
    fun updateFailsWithoutTheReleaseServerThenInstallsItsReleaseOnce() {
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
            // Runs in finally, so the process stops even when an assertion fails.
            server.destroy()
        }
    }
}
