/*
 * Wraps one private SharedPreferences file, opened lazily on first use, with typed getters and
 * setters for the app's settings. Each setter writes through commit(), so it blocks the caller
 * until the value is on disk and drops the success flag; only removeValue and clearSettings return
 * it. Getters supply their own defaults when a key is absent. The image bank and identify code
 * also have helpers that derive the value to store instead of taking it as given.
 */
package com.bellelor.supercats.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.bellelor.supercats.app

object SpHelper {

    /**
     * Private keys are reached only through the accessors below; the public ones can also be
     * passed to removeValue from outside.
     */
    private const val IS_AUTO_PAIRING = "IS_AUTO_PAIRING"
    private const val IS_AUTO_CLICKER = "IS_AUTO_CLICKER"
    private const val CLICKER_POS_X = "CLICKER_POS_X"
    private const val CLICKER_POS_Y = "CLICKER_POS_Y"
    private const val SHOW_NEW_OPTION = "SHOW_NEW_OPTION"

    const val DISCONNECTED_NOTIFICATION = "DISCONNECTED_NOTIFICATION"
    const val IMAGE_BANK = "IMAGE_BANK"
    const val IMAGE_IDENTIFY_CODE = "IMAGE_IDENTIFY_CODE"
    const val IMAGE_PLAYER_CODE = "IMAGE_PLAYER_CODE"
    const val IN_APP_UPDATE_REMIND_TIME = "IN_APP_UPDATE_REMIND_TIME"

    const val settingsName = "Settings"

    /**
     * Created on the first access through any accessor, so the file is not opened before that.
     */
    val setting: SharedPreferences by lazy { app.getSharedPreferences(settingsName, Context.MODE_PRIVATE) }

    /**
     * Returns commit()'s result, which is true when the change was written.
     */
    fun removeValue(key: String): Boolean {
        return setting.edit().remove(key).commit()
    }

    fun clearSettings(): Boolean {
        return setting.edit().clear().commit()
    }

    fun getImageBank(): Int {
        // Only banks 1 and 2 exist; anything else falls back to bank 2
        val bank = setting.getInt(IMAGE_BANK, 2)
        // Example: a missing key reads as 2, a stored 0 or 3 also returns 2, and a stored 1
        // returns 1.
        return if (bank < 1 || bank > 2) 2 else bank
    }

    fun setImageBank(value: Int) {
        setting.edit().putInt(IMAGE_BANK, value).commit()
    }

    fun getImageIdentifyCode(): String? {
        return setting.getString(IMAGE_IDENTIFY_CODE, null)
    }

    /**
     * Passing null removes the key, so getImageIdentifyCode returns null again afterwards.
     */
    fun setImageIdentifyCode(value: String?) {
        setting.edit().putString(IMAGE_IDENTIFY_CODE, value).commit()
    }

    fun getImagePlayer(): Int {
        // Defaults to 1 when never set.
        return setting.getInt(IMAGE_PLAYER_CODE, 1)
    }

    fun setImagePlayer(value: Int) {
        setting.edit().putInt(IMAGE_PLAYER_CODE, value).commit()
    }

    fun getDisconnectNotification(): Boolean {
        return setting.getBoolean(DISCONNECTED_NOTIFICATION, false)
    }

    fun setDisconnectNotification(value: Boolean) {
        setting.edit().putBoolean(DISCONNECTED_NOTIFICATION, value).commit()
    }

    fun getInAppUpdateRemindTime(): Long {
        return setting.getLong(IN_APP_UPDATE_REMIND_TIME, 0L)
    }

    fun setInAppUpdateRemindTime(value: Long) {
        setting.edit().putLong(IN_APP_UPDATE_REMIND_TIME, value).commit()
    }

    @SuppressLint("ApplySharedPref")
    fun switchImageBank() {
        // Reads the normalized bank, so an out-of-range stored value counts as 2 and the switch
        // stores 1.
        setImageBank(
            if (getImageBank() == 2) {
                1
            } else {
                2
            }
        )
    }

    @SuppressLint("ApplySharedPref")
    fun switchImageBankByInput(bank: Int) {
        // Stores the opposite of the given bank: 1 stores 2 and 2 stores 1, while any other value
        // leaves the setting unchanged.
        if (bank == 1 || bank == 2) {
            setImageBank(if (bank == 2) 1 else 2)
        }
    }

    @SuppressLint("ApplySharedPref")
    fun switchImageIdentifyCode(ver: Int) {
        // High byte as two digits followed by low byte as three digits
        val s = String.format("%02d", (ver shr 8) and 0xFF)
        val t = String.format("%03d", ver and 0xFF)
        val identifyCode = "$s$t"

        setImageIdentifyCode(identifyCode)
    }

    fun isAutoPairing(): Boolean {
        return setting.getBoolean(IS_AUTO_PAIRING, false)
    }

    fun setAutoPairing(value: Boolean) {
        setting.edit().putBoolean(IS_AUTO_PAIRING, value).commit()
    }

    fun isAutoClicker(): Boolean {
        return setting.getBoolean(IS_AUTO_CLICKER, false)
    }

    fun setAutoClicker(value: Boolean) {
        setting.edit().putBoolean(IS_AUTO_CLICKER, value).commit()
    }

    /**
     * Both clicker coordinates default to 0 when unset and are stored under separate keys.
     */
    fun getClickerPosX(): Int {
        return setting.getInt(CLICKER_POS_X, 0)
    }

    fun setClickerPosX(value: Int) {
        setting.edit().putInt(CLICKER_POS_X, value).commit()
    }

    fun getClickerPosY(): Int {
        return setting.getInt(CLICKER_POS_Y, 0)
    }

    fun setClickerPosY(value: Int) {
        setting.edit().putInt(CLICKER_POS_Y, value).commit()
    }

    fun getShowNewOption(): Boolean {
        // The only flag here that defaults to true.
        return setting.getBoolean(SHOW_NEW_OPTION, true)
    }

    fun setShowNewOption(value: Boolean) {
        setting.edit().putBoolean(SHOW_NEW_OPTION, value).commit()
    }
}
