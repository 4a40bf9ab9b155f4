/*
 * Stand-in de la lectora USB CCID bajo Robolectric: la conexion USB entrega cada
 * transferencia a LectoraSimulada en lugar de al dispositivo real.
 */
package stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowConexionUsb extends ShadowUsbDeviceConnection {

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Ignores timeout and answers at once, where Android waits up to timeout milliseconds.
        return LectoraSimulada.actual().transferir(endpoint, buffer, length);
    }
}
