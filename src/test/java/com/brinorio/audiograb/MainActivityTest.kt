package com.brinorio.audiograb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchRegistersThePluginAndDestroyDropsItsHandlers() {
        val dart = DartSide()
        assertEquals(listOf("error", "BAD_ARGS", "url is required", null), dart.call("getVideoInfo"))
        assertEquals(listOf("notImplemented"), dart.call("play"))
        dart.controller.destroy()
        assertNull(dart.handler("ytdlp_flutter"))
        assertNull(dart.handler("ytdlp_flutter/progress"))
    }
}
