// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.dfu.utils), which no registry here serves:
// only the members that the app calls.
package com.realsil.sdk.dfu.utils

import java.util.UUID

class ConnectParams private constructor(
    val address: String,
    val hid: Boolean,
    val reconnectTimes: Int,
    val localName: String?,
    val otaServiceUuid: UUID
) {
    class Builder {
        private var address = ""
        private var hid = false
        private var reconnectTimes = 0
        private var localName: String? = null
        private var otaServiceUuid = UUID(0, 0)

        fun address(address: String) = apply { this.address = address }
        fun hid(hid: Boolean) = apply { this.hid = hid }
        fun reconnectTimes(times: Int) = apply { reconnectTimes = times }
        fun localName(name: String?) = apply { localName = name }
        fun otaServiceUuid(uuid: UUID) = apply { otaServiceUuid = uuid }
        fun build() = ConnectParams(address, hid, reconnectTimes, localName, otaServiceUuid)
    }
}
