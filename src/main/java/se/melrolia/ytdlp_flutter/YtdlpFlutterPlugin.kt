package se.melrolia.ytdlp_flutter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Flutter plugin that wraps yt-dlp via youtubedl-android and exposes a small
 * method channel.
 *
 * Capabilities: get video info, get playlist info, download audio, cancel,
 * init, update. Download progress is streamed on the "ytdlp_flutter/progress"
 * event channel.
 *
 * Lifecycle: [YoutubeDL.getInstance().init] is deferred until the first real
 * method call and then runs on a background thread (once per process);
 * concurrent first calls are serialised by [ensureInit], so a call made while
 * init is still running waits for it to finish.
 */
class YtdlpFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private lateinit var progressChannel: EventChannel
    private var progressSink: EventChannel.EventSink? = null

    /**
     * A cached pool gives each concurrent call its own thread, so a long download does not hold up
     * info requests.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    // yt-dlp init state. Written by init on a background thread;
    // lastUpdateStatus is read by engineInfo() for error details.
    @Volatile
    private var initialized = false

    @Volatile
    private var lastUpdateStatus: String = "not-attempted"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        channel = MethodChannel(binding.binaryMessenger, "ytdlp_flutter")
        channel.setMethodCallHandler(this)

        progressChannel = EventChannel(binding.binaryMessenger, "ytdlp_flutter/progress")
        progressChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // A new listener replaces the previous sink; only one receives events.
                progressSink = events
            }

            override fun onCancel(arguments: Any?) {
                progressSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        progressChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> runAsync(result) {
                ensureInit()
                null
            }
            "update" -> runAsync(result) {
                ensureInit()
                val status =
                    YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
                // Unlike the update in ensureInit, a failure here reaches the caller as
                // YTDLP_ERROR.
                status?.name ?: "unknown"
            }
            "getVideoInfo" -> {
                // A missing argument is rejected at once on the calling thread, before any work is
                // queued.
                val url = call.argument<String>("url") ?: return result.error("BAD_ARGS", "url is required", null)
                runAsync(result) {
                    ensureInit()
                    val request = YoutubeDLRequest(url).apply {
                        addOption("--dump-single-json")
                        addOption("--no-playlist")
                        addOption("--ffmpeg-location", context.applicationInfo.nativeLibraryDir + "/libffmpegkit.so")
                    }
                    val response = YoutubeDL.getInstance().execute(request)
                    response.out.trim()
                }
            }
            "getPlaylistInfo" -> {
                val url = call.argument<String>("url") ?: return result.error("BAD_ARGS", "url is required", null)
                runAsync(result) {
                    ensureInit()
                    val request = YoutubeDLRequest(url).apply {
                        addOption("--dump-single-json")
                        addOption("--flat-playlist")
                        // A failing entry is skipped instead of aborting the whole playlist dump.
                        addOption("--ignore-errors")
                        addOption("--no-abort-on-error")
                        addOption("--ffmpeg-location", context.applicationInfo.nativeLibraryDir + "/libffmpegkit.so")
                        // Limit mix playlists (list=RD) to 50 entries.
                        if (url.contains("list=RD")) {
                            addOption("--playlist-end", "50")
                        }
                    }
                    val response = YoutubeDL.getInstance().execute(request)
                    response.out.trim()
                }
            }
            "downloadAudio" -> {
                val url = call.argument<String>("url") ?: return result.error("BAD_ARGS", "url is required", null)
                val outputDir = call.argument<String>("outputDir") ?: return result.error("BAD_ARGS", "outputDir is required", null)
                val taskId = call.argument<String>("taskId") ?: return result.error("BAD_ARGS", "taskId is required", null)
                // Prefers an audio-only stream and falls back to the best combined one.
                val format = call.argument<String>("format") ?: "bestaudio/best"
                val audioFormat = call.argument<String>("audioFormat")
                runAsync(result) {
                    ensureInit()
                    downloadAudio(url, outputDir, taskId, format, audioFormat)
                }
            }
            "cancel" -> {
                val taskId = call.argument<String>("taskId") ?: return result.error("BAD_ARGS", "taskId is required", null)
                // Runs directly on the main thread without ensureInit. It returns whether a
                // process registered under taskId was destroyed; the matching downloadAudio call
                // then ends through runAsync's CanceledException branch.
                val cancelled = YoutubeDL.getInstance().destroyProcessById(taskId)
                result.success(cancelled)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Initialises yt-dlp once and then attempts a best-effort update.
     * Run off the main thread.
     */
    @Synchronized
    private fun ensureInit() {
        // Checked under the method's lock. If init at the next line throws, initialized stays
        // false and the next call retries.
        if (initialized) return
        YoutubeDL.getInstance().init(context)
        // Best-effort update on the stable channel; a failure is logged and
        // leaves yt-dlp usable.
        try {
            val status = YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
            lastUpdateStatus = status?.name ?: "unknown"
            Log.i("ytdlp_flutter", "yt-dlp update: $lastUpdateStatus")
        } catch (e: Exception) {
            // Non-fatal: keep the installed yt-dlp version.
            lastUpdateStatus = "failed: ${e.message}"
            Log.w("ytdlp_flutter", "yt-dlp update failed (continuing): ${e.message}")
        }
        // Set only after init returns, whatever the update outcome.
        initialized = true
    }

    /** Diagnostic details attached to YTDLP_ERROR results. */
    private fun engineInfo(): String {
        // Falls back so that building an error report never throws itself.
        val version = try {
            YoutubeDL.getInstance().version(context) ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
        return "yt-dlp=$version, update=$lastUpdateStatus"
    }

    private fun downloadAudio(
        url: String,
        outputDir: String,
        taskId: String,
        format: String,
        audioFormat: String?,
    ): String {
        File(outputDir).mkdirs()

        val request = YoutubeDLRequest(url).apply {
            // Download only the single video even if the URL names a playlist.
            addOption("--no-playlist")
            addOption("-f", format)
            // Without audioFormat nothing is extracted, and the file keeps the downloaded
            // container's extension.
            if (audioFormat != null) {
                addOption("-x")
                addOption("--audio-format", audioFormat)
            }
            // Name the file by video id inside outputDir.
            addOption("-o", "$outputDir/%(id)s.%(ext)s")
            // Ensure actual download (not just simulate).
            addOption("--no-simulate")
            // Use the ffmpeg library from the app's native library directory.
            addOption("--ffmpeg-location", context.applicationInfo.nativeLibraryDir + "/libffmpegkit.so")
        }

        // The callback runs on the download's worker thread, and EventSink must be used on the
        // main thread, so each update is posted there. progressSink is read when the post runs, so
        // updates are dropped if no one is listening. taskId lets the Dart side tell concurrent
        // downloads apart.
        val response = YoutubeDL.getInstance().execute(request, taskId) { progress, etaSeconds, _ ->
            mainHandler.post {
                progressSink?.success(
                    mapOf(
                        "taskId" to taskId,
                        "progress" to progress,
                        "etaSeconds" to etaSeconds,
                    )
                )
            }
        }

        // The final file is the last output line that contains a path to an
        // existing file.
        val finalPath = response.out
            .lines()
            .mapNotNull { line ->
                val idx = line.indexOf('/')
                // Takes the text from the first '/' and strips known message tails. For example,
                // "[download] /d/abc.m4a has already been downloaded" gives "/d/abc.m4a". Paths
                // that no longer exist, such as deleted intermediates, are dropped, and the last
                // surviving one wins.
                if (idx == -1) null else {
                    val path = line.substring(idx)
                        .substringBefore(" has already been downloaded")
                        .substringBefore(" and is not an MKV")
                        .trim()
                    if (File(path).exists()) path else null
                }
            }
            .lastOrNull()
            ?: throw RuntimeException("yt-dlp finished but printed no file path. Output: ${response.out}")

        return finalPath
    }

    /**
     * Every reply goes through the main thread, and each path replies exactly once.
     * CanceledException is checked before the general Exception so that a cancelled task reports
     * CANCELLED rather than YTDLP_ERROR.
     */
    private fun runAsync(result: MethodChannel.Result, block: () -> Any?) {
        executor.execute {
            try {
                val value = block()
                mainHandler.post { result.success(value) }
            } catch (e: YoutubeDL.CanceledException) {
                mainHandler.post { result.error("CANCELLED", "cancelled", null) }
            } catch (e: Exception) {
                mainHandler.post {
                    result.error("YTDLP_ERROR", e.message ?: e.javaClass.simpleName, engineInfo())
                }
            }
        }
    }
}
