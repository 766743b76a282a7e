/*
 * Attaches one new YtdlpFlutterPlugin to the engine's plugin registry each time registerWith runs;
 * FlutterActivity calls it from onCreate.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import se.melrolia.ytdlp_flutter.YtdlpFlutterPlugin

/** Registers the app's Flutter plugins with the engine; Flutter's tool generates this file. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(YtdlpFlutterPlugin())
    }
}
