package com.bellelor.supercats

/**
 * Resolved on first read, so it must not be read before App.onCreate sets instance.
 */
val app by lazy { App.instance }
