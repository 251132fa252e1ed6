// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.dfu.model), which no registry here serves:
// only the members that the app calls. HidDfuAdapter fills these from what the device sent.
package com.realsil.sdk.dfu.model

class OtaDeviceInfo(val existSocImageWrappers: List<ImageVersionInfo>)

class ImageVersionInfo(
    val bitNumber: Int,
    val indication: Int,
    val flashLayoutName: String,
    val imageFeature: Int,
    val imageVersion: Int,
    val sectionSize: Int
) {
    /** "a.b.c.d" from imageVersion's four bytes, high byte first. */
    val formatedVersion: String
        get() = (3 downTo 0).joinToString(".") { ((imageVersion shr (it * 8)) and 0xFF).toString() }
}

class Throughput(val bytes: Int, val millis: Long)

class DfuProgressInfo(val bytesSent: Int, val imageSize: Int) {
    /** The percentage of the image sent. */
    val progress: Int
        get() = if (imageSize == 0) 100 else (bytesSent * 100L / imageSize).toInt()
}
