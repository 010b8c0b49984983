// Part of the stand-in CCID reader: a Robolectric shadow of UsbDeviceConnection (listed in
// robolectric.properties) that hands each bulk OUT transfer to the attached StandInCcidReader and
// returns its answer on the next bulk IN transfer.
package com.evvorio.pdfalat.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class StandInUsbConnectionShadow : ShadowUsbDeviceConnection() {
    private var pending: ByteArray? = null

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val reader = StandInCcidReader.attached ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            pending = reader.handle(buffer.copyOf(length))
            return length
        }
        val answer = pending ?: return -1
        pending = null
        val n = minOf(answer.size, length)
        answer.copyInto(buffer, 0, 0, n)
        return n
    }
}
