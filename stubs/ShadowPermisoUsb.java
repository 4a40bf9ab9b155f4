/*
 * Stand-in del dialogo de permiso USB del sistema bajo Robolectric, contestado que si,
 * para la lectora simulada (LectoraSimulada); sin ese permiso openDevice devuelve null.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermisoUsb extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Grants at once with no dialog and always reports granted, where on Android the user
        // chooses and may refuse.
        grantPermission(device);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    // Como el sistema: sin permiso no abre el dispositivo
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        return hasPermission(device) ? super.openDevice(device) : null;
    }
}
