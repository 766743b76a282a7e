/*
 * Runs as a single Robolectric JUnit test that feeds every parsed call to one DartSide, so all the
 * calls share one activity, engine and progress stream.
 */
package com.brinorio.audiograb

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `-Dcalls="method key=value ...; method ..."` sends each call once the one before has
 * replied (a downloadAudio once it has sent its first progress event), then waits for every reply.
 */
@RunWith(RobolectricTestRunner::class)
class AudioGrabRun {
    @Test
    fun run() {
        val dart = DartSide()
        val replies = System.getProperty("calls").split(";").map { it.trim().split(" ") }.filter { it[0].isNotEmpty() }.map { words ->
            val args = words.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") }
            dart.send(words[0], args).also { reply ->
                dart.waitFor { reply.value != null || words[0] == "downloadAudio" && dart.events.any { it["taskId"] == args["taskId"] } }
            }
        }
        dart.waitFor { replies.all { it.value != null } }
    }
}
