/*
 * Stands in for the remote device in Robolectric tests. It names a remote device, answers LE scans
 * with an advertisement and accepts the app's GATT connection by offering its OTA service. Tests
 * call connectTo for the usual path, or call advertise and accept separately to step through
 * scanning and connecting.
 */
package com.bellelor.supercats

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.bellelor.supercats.activities.MainActivity
import java.nio.ByteBuffer
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * Plays the remote device over Robolectric's Bluetooth shadows: its OTA service holds the image
 * list (laid out as stubs/.../HidDfuAdapter.kt says) with an "App" image of [appVersion], and a
 * writable image characteristic; with a null [appVersion] the service is empty.
 */
class TestDevice(appVersion: Int?, name: String = "Cat CPU Plus 01", address: String = "00:11:22:33:44:55") {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val service = BluetoothGattService(
        UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212"), BluetoothGattService.SERVICE_TYPE_PRIMARY
    )

    init {
        shadowOf(device).setName(name)
        if (appVersion != null) {
            // The list is 32 bytes. Each entry has 4 header bytes, then the name, then version and
            // size as big-endian ints: 4+5+4+4 for Patch and 4+3+4+4 for App.
            val list = ByteBuffer.allocate(32).put(byteArrayOf(0, 1, 0, 5)).put("Patch".toByteArray()).putInt(0x01000000)
                .putInt(2048).put(byteArrayOf(1, 1, 0, 3)).put("App".toByteArray()).putInt(appVersion).putInt(8192)
            service.addCharacteristic(characteristic(BluetoothGattCharacteristic.PROPERTY_READ).apply { value = list.array() })
            service.addCharacteristic(characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE))
        }
    }

    /** The app's newest GATT client to this device. */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    /** Advertises to the given scans. */
    fun advertise(scans: Collection<ScanCallback> = scans()) =
        scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0)) }

    /** Tapped to scan, the main screen finds this device, which accepts the connection. */
    fun connectTo(main: MainActivity) {
        main.binding.mainIcon.performClick()
        advertise()
        accept()
        Launcher.settle()
    }

    /** Accepts the app's newest GATT connection. */
    fun accept() = shadowOf(gatt).run {
        addDiscoverableService(service)
        notifyConnection(device.address)
    }

    private fun characteristic(property: Int) = BluetoothGattCharacteristic(UUID.randomUUID(), property, 0)

    companion object {
        /** The callbacks of the running LE scans. */
        fun scans(): Set<ScanCallback> = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks
    }
}
