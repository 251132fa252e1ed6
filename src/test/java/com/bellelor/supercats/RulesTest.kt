/*
 * Checks single app rules with Robolectric: activity tracking and exit, stored image-bank choices,
 * scan record parsing, string lookup and the UI helpers, firmware version arithmetic, and picking
 * the app version from device info. Only two tests start the whole app through Launcher; the
 * others call the helpers directly.
 */
package com.bellelor.supercats

import android.content.DialogInterface
import android.os.Looper
import android.text.style.ForegroundColorSpan
import com.bellelor.supercats.activities.MainActivity
import com.bellelor.supercats.helper.SpHelper
import com.bellelor.supercats.utils.highlightKeywordByHtml
import com.bellelor.supercats.utils.singleChoiceDialogBuilder
import com.realsil.sdk.dfu.model.ImageVersionInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun smoothExitMovesTheTaskBackAndAppFinishesTrackedActivities() {
        val controller = Launcher.startApp()
        val main = controller.get() as MainActivity
        val app = main.application as App
        assertTrue(main in app.backStack)
        main.smoothExit()
        assertTrue(shadowOf(main).isTaskMovedToBack)
        app.finishActivities()
        assertTrue(main.isFinishing)
        controller.pause().stop().destroy()
        assertFalse(main in app.backStack)
    }

    @Test
    fun imageBankRulesAndIdentifyCode() {
        // Setting bank 3 reads back 2, and switching from 2 gives 1. Input 5 leaves bank 1 as it
        // is, while input 1 switches it to 2.
        SpHelper.setImageBank(3)
        assertEquals(2, SpHelper.getImageBank())
        SpHelper.switchImageBank()
        assertEquals(1, SpHelper.getImageBank())
        SpHelper.switchImageBankByInput(5)
        assertEquals(1, SpHelper.getImageBank())
        SpHelper.switchImageBankByInput(1)
        assertEquals(2, SpHelper.getImageBank())
        // 0x0C07 has high byte 12 and low byte 7, and the expected code is "12007".
        SpHelper.switchImageIdentifyCode(0x0C07)
        assertEquals("12007", SpHelper.getImageIdentifyCode())
    }

    @Test
    fun parseScanRecordReadsFieldsUntilAZeroLengthOrTheEnd() {
        // Read as length, type, data: 2,1,6 gives type 1 with [6], and 3,0xFF,7,8 gives type 0xFF
        // with [7,8]. The length 0 then stops parsing, so the trailing 2,9,9 is never read.
        val fields = byteArrayOf(2, 1, 6, 3, 0xFF.toByte(), 7, 8, 0, 2, 9, 9).parseScanRecord()
        assertEquals(setOf(1, 0xFF), fields.keys)
        assertArrayEquals(byteArrayOf(6), fields[1])
        assertArrayEquals(byteArrayOf(7, 8), fields[0xFF])
        // Here the second field claims length 5 but only 9,1 remain, so that field is dropped and
        // only type 1 is kept.
        assertEquals(setOf(1), byteArrayOf(2, 1, 6, 5, 9, 1).parseScanRecord().keys)
    }

    @Test
    fun stringLookupHighlightAndSingleChoice() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Update", context.resources.findString("update", context.packageName))
        assertNull(context.resources.findString("no_such_string", context.packageName))

        val spanned = highlightKeywordByHtml("a cat here", "cat", 0xFF2196F3.toInt())
        val span = spanned.getSpans(0, spanned.length, ForegroundColorSpan::class.java).single()
        assertEquals("a cat here", spanned.toString())
        assertEquals(2, spanned.getSpanStart(span))
        // Masking removes the alpha byte, so only the RGB part of the given colour is compared.
        assertEquals(0x2196F3, span.foregroundColor and 0xFFFFFF)

        context.setTheme(R.style.Theme_SuperCats)
        var chosen = -1
        val dialog = singleChoiceDialogBuilder(context, "Pick", arrayOf("a", "b", "c")) { chosen = it }.show()
        dialog.listView.performItemClick(null, 2, 2L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // settle lets any main-looper work posted by the clicks run before chosen is read.
        Launcher.settle()
        assertEquals(2, chosen)
    }

    @Test
    fun versionRulesAndImageChoice() {
        // Each dotted part fills one byte, most significant first, and null gives 0.
        assertEquals(0x01020304, Const.getFwVersionToInt("1.2.3.4"))
        assertEquals("1.2.3.4", Const.getFwVersionToString(0x01020304))
        assertEquals(0, Const.getFwVersionToInt(null))
        assertEquals(0x0001_0003, Const.getLatestVer(0x0001_0002))
        assertTrue(Const.isLatestVersion(0x0001_0003))
        assertFalse(Const.isLatestVersion(0x0001_0002))
        assertEquals("BL23001_V0103_20240916_2.bin", Const.getImageName(0x0001_0002))
    }

    @Test
    fun deviceInfoVersionIsTheAppImages() {
        val main = Launcher.startApp().get() as MainActivity
        val patch = ImageVersionInfo(0, 1, "Patch", 0, 0x01000000, 2048)
        val app = ImageVersionInfo(1, 1, "App", 0, 0x00010002, 8192)
        assertEquals("0.1.0.2", main.getDeviceInfoVersion(OtaDeviceInfo(listOf(patch, app))))
        assertNull(main.getDeviceInfoVersion(OtaDeviceInfo(listOf(patch))))
    }
}
