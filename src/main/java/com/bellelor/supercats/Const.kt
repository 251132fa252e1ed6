/*
 * Picks the bundled firmware image for an update and converts versions between dotted strings and
 * packed ints with one byte per part. Normally the highest version wins. In test mode the code
 * alternates between the first two images, so a device running one is given the other.
 */
package com.bellelor.supercats

object Const {

    private val fwImages = arrayOf(
        FwImage(
            "BL23001_V0102_20240902.bin",
            0x0001_0002
        ),
        FwImage(
            "BL23001_V0103_20240916_2.bin",
            0x0001_0003
        ),
    )
    fun isLatestVersion(version: Int): Boolean {
        // Always false in test mode, so an update is always offered there.
        return !isFwTestMode() && version >= getLatestVer(version)
    }
    fun getLatestVer(currentVersion: Int) =
        when {
            isFwTestMode() -> if (fwImages[0].version == currentVersion) fwImages[1].version else fwImages[0].version
            else -> {
                if (fwImages.size > 1)
                    // Sorting reorders the shared array in place, so index 0 keeps holding the
                    // highest version for later calls.
                    fwImages.sortByDescending { it.version }
                fwImages[0].version
            }
        }

    fun getFwVersionToInt(version: String?): Int {
        if (version == null)
            return 0
        val split = version.split(".")
        //1.1.0.0
        return ((split[0].trim().toInt() shl 24)
                + (split[1].trim().toInt() shl 16)
                + (split[2].trim().toInt() shl 8)
                + (split[3].trim().toInt()))
    }

    fun getFwVersionToString(version: Int) = String.format(
        "%d.%d.%d.%d",
        (version and 0xFF000000.toInt()) shr 24,
        (version and 0x00FF0000) shr 16,
        (version and 0x0000FF00) shr 8,
        version and 0x000000FF
    )

    @JvmStatic
    fun getImageName(currentVersion: Int): String {
        return when {
            isFwTestMode() -> if (fwImages[0].version == currentVersion) fwImages[1].name else fwImages[0].name
            else -> {
                if (fwImages.size > 1)
                    fwImages.sortByDescending { it.version }
                fwImages[0].name
            }
        }
    }

    data class FwImage(val name: String, val version: Int)

    fun isFwTestMode() =
        false

}
