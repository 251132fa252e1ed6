/*
 * Connection and update states, used by MainViewModel's observable status.
 */
package com.bellelor.supercats.models

enum class Status {
    SCANNING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    OTA,
    APP_UPDATING,
}
