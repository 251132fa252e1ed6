/*
 * Android UI helpers built as extension functions: an EditText watcher that also runs once on the
 * current text, resource lookups for colours and drawables, AlertDialog builders with OK/Cancel
 * buttons, keyword highlighting through HTML font tags, and showing or hiding the soft keyboard.
 * The dialog helpers that touch the message text find android.R.id.message, so they only work on a
 * dialog that has been shown; messageDialog calls show() before them for that reason. From Java,
 * these functions appear as static methods of the UiUtils class.
 */
@file:JvmName("UiUtils")
@file:JvmMultifileClass

package com.bellelor.supercats.utils

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.text.util.Linkify
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat

/**
 * The callback runs once with the current editableText before the watcher is added, so the initial
 * content is handled like a later edit; after that, each afterTextChanged event is forwarded to
 * it.
 */
inline fun EditText.addTextChangedListenerBeforeRunOnce(crossinline afterTextChanged: (Editable) -> Unit = {}) {
    afterTextChanged.invoke(this.editableText)
    this.addTextChangedListener(object : TextWatcher {

        override fun afterTextChanged(s: Editable) = afterTextChanged.invoke(s)

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

inline fun Context.color(@ColorRes color: Int, theme: Resources.Theme? = null): Int = ResourcesCompat.getColor(resources, color, theme)

inline fun Context.colorStateList(@ColorRes id: Int): ColorStateList = AppCompatResources.getColorStateList(this, id)

inline fun Context.drawable(@DrawableRes id: Int): Drawable? = AppCompatResources.getDrawable(this, id)

/**
 * Turns the two-character sequence backslash plus n into a real line break, so "a\\nb" becomes
 * "a", a newline, then "b".
 */
fun String.handleNewLine() = replace("\\n", "\n")

/**
 * With a null onClick the button runs no extra code of its own; the same holds for cancelButton.
 */
fun AlertDialog.Builder.okButton(name: String = context.getString(android.R.string.ok), onClick: (() -> Unit)? = null) = setPositiveButton(name) { _, _ -> onClick?.invoke() }

fun AlertDialog.Builder.cancelButton(name: String = context.getString(android.R.string.cancel), onClick: (() -> Unit)? = null) = setNegativeButton(name) { _, _ -> onClick?.invoke() }

/**
 * When no positive button is found, the ?.let skips everything; otherwise a lock both disables the
 * button and dims it to half opacity.
 */
fun AlertDialog.lockPositive(lock: Boolean) {
    getButton(AlertDialog.BUTTON_POSITIVE)?.let {
        if (lock) {
            it.isEnabled = false
            it.alpha = 0.5f
        } else {
            it.isEnabled = true
            it.alpha = 1f
        }
    }
}

fun AlertDialog.messageTextView(): TextView? = findViewById(android.R.id.message)

/**
 * 增加文字可被選取的功能。
 *
 * 此功能要在 [android.app.AlertDialog.show] 後使用才會成功。
 */
fun AlertDialog.textSelectable() = also {
    findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(true)
}

/**
 * 增加文字中連結可被點選的功能。
 *
 * 此功能要在 [android.app.AlertDialog.show] 後使用才會成功。
 */
fun AlertDialog.linkify() = also {
    findViewById<TextView>(android.R.id.message)?.also {
        Linkify.addLinks(it, Linkify.WEB_URLS)
    }
}

/**
 * Returns the shown dialog, because textSelectable and linkify return it through also.
 */
fun <T : CharSequence> messageDialog(context: Context, title: String, message: T, cancelable: Boolean = true) = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
        .okButton()
        .show().textSelectable().linkify()

fun singleChoiceDialogBuilder(context: Context, title: String, items: Array<String>, defaultIdx: Int = 0, cancelable: Boolean = true, onPositive: (Int) -> Unit): AlertDialog.Builder {
    // Each tap on an item updates this captured index, and OK passes its latest value to
    // onPositive; if no item is tapped, defaultIdx is passed. Cancel never calls onPositive.
    var idx = defaultIdx
    return AlertDialog.Builder(context).setTitle(title)
            .setSingleChoiceItems(items, defaultIdx) { _, which ->
                idx = which
            }
            .setCancelable(cancelable)
            .okButton { onPositive(idx) }
            .cancelButton()
}

fun highlightKeywordByHtml(text: String, keyword: String, @ColorInt color: Int): Spanned {
    // The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
    return highlightKeywordByHtml(text = text, keyword = keyword, colorHex = String.format("#%06X", 0xffffff and color))
}

/**
 * Wraps every exact, case-sensitive occurrence of keyword in a font tag, then parses the result as
 * HTML.
 */
fun highlightKeywordByHtml(text: String, keyword: String, colorHex: String): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(text.replace(keyword, String.format("<font color=\"%s\">%s</font>", colorHex, keyword)), Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(text.replace(keyword, String.format("<font color=\"%s\">%s</font>", colorHex, keyword)))
    }
}

fun Context.inputMethodManager(): InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

/**
 * True only when an InputMethodManager exists and reports this view as active.
 */
val View.isSoftInputShown: Boolean get() = context.inputMethodManager()?.isActive(this) == true

/**
 * The first attempt runs after 100 ms, and it retries every 100 ms until showSoftInput returns
 * true. If requestFocus fails, it stops without retrying.
 */
fun View.showSoftInput() {
    postDelayed(object : Runnable {
        override fun run() {
            if (requestFocus()) {
                if (context.inputMethodManager()?.showSoftInput(this@showSoftInput, InputMethodManager.SHOW_IMPLICIT) == true) {
                    //Success!
                } else postDelayed(this, 100L)
            }
        }
    }, 100L)
}

/**
 * Returns null when there is no InputMethodManager, otherwise the result of
 * hideSoftInputFromWindow.
 */
fun View.closeSoftInput(): Boolean? = context.inputMethodManager()?.hideSoftInputFromWindow(windowToken, 0)
