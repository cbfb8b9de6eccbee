/*
 * Checks under Robolectric that the app's string and mipmap resources resolve through the app's
 * own R class: the name string matches, and the four icon bitmaps have four distinct, non-zero
 * top-left pixels, so no two ids load the same image.
 */
package com.caltato.webview

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.Bramebex.ElitePlay.R as AppR

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun appResourcesResolveAtTheIdsOfTheAppsR() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("ElitePlay", context.getString(AppR.string.app_name))
        val icons = listOf(AppR.mipmap.app_icon, AppR.mipmap.app_icon_round,
            AppR.mipmap.ic_launcher_background, AppR.mipmap.ic_launcher_foreground)
        val colours = icons.map { (context.getDrawable(it) as BitmapDrawable).bitmap.getPixel(0, 0) }
        assertEquals(4, colours.toSet().size)
        assertTrue(colours.all { it != 0 })
    }
}
