/*
 * Stand-in de la lectora USB CCID y de su tarjeta, para correr Lectora bajo Robolectric:
 * no es un lector real ni habla con ninguno. Calcula cada respuesta a partir del mensaje
 * CCID y del APDU que recibe. Sus shadows: ShadowConexionUsb y ShadowPermisoUsb.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

public class LectoraSimulada {

    private static LectoraSimulada actual;

    private final Application aplicacion = RuntimeEnvironment.getApplication();
    // bmSlotICCState de cada RDR_to_PC_NotifySlotChange pendiente
    private final ArrayDeque<Byte> eventos = new ArrayDeque<>();
    // respuesta pendiente de la lectora y cuanto se ha leido de ella
    private byte[] pendiente = new byte[0];
    private int leidos;
    // tarjeta insertada; atr nulo si no hay tarjeta
    private byte[] atr, aid, datos;
    private int archivo;

    // La lectora de la prueba en curso: cada prueba tiene su aplicacion y empieza vacia
    static LectoraSimulada actual() {
        if (actual == null || actual.aplicacion != RuntimeEnvironment.getApplication()) {
            actual = new LectoraSimulada();
        }
        return actual;
    }

    // Enchufa la lectora, aun sin permiso
    public static UsbDevice conectar() {
        return conectar(UsbConstants.USB_CLASS_CSCID);
    }

    // Enchufa un dispositivo cuya interfaz es de la clase dada (0x0B: lectora de tarjetas)
    public static UsbDevice conectar(int clase) {
        UsbInterface interfaz = new UsbInterface(0, 0, "CCID", clase, 0, 0);
        interfaz.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuracion = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuracion.setInterfaces(new UsbInterface[]{interfaz});
        UsbDevice lectora = new UsbDevice.Builder("/dev/bus/usb/001/" + clase, 0x1234, 0x5678, 0, 0, 0,
                "Simulada", "Lectora CCID", "1.0", new UsbConfiguration[]{configuracion}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String paquete) { return "0001"; }
                });
        shadowOf(actual().aplicacion.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(lectora, false);
        return lectora;
    }

    public static void insertarTarjeta(byte[] atr, byte[] aid, int archivo, byte[] datos) {
        LectoraSimulada lectora = actual();
        lectora.atr = atr;
        lectora.aid = aid;
        lectora.archivo = archivo;
        lectora.datos = datos;
        lectora.eventos.add((byte) 0x03);
    }

    public static void retirarTarjeta() {
        actual().atr = null;
        actual().eventos.add((byte) 0x02);
    }

    // Una transferencia por el endpoint, como la haria la lectora
    int transferir(UsbEndpoint endpoint, byte[] buffer, int largo) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            responder(Arrays.copyOf(buffer, largo));
            return largo;
        }
        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
            if (eventos.isEmpty()) {
                // With no state queued this read fails at once. A real reader sends nothing and
                // the transfer waits for its timeout.
                return -1;
            }
            buffer[0] = 0x50;
            buffer[1] = eventos.poll();
            return 2;
        }
        int paquete = Math.min(Math.min(largo, endpoint.getMaxPacketSize()), pendiente.length - leidos);
        if (paquete <= 0) {
            return -1;
        }
        System.arraycopy(pendiente, leidos, buffer, 0, paquete);
        leidos += paquete;
        return paquete;
    }

    // Arma el RDR_to_PC_DataBlock que responde a un PC_to_RDR_IccPowerOn o PC_to_RDR_XfrBlock
    private void responder(byte[] mensaje) {
        byte[] respuesta = new byte[0];
        if (atr != null) {
            int largo = ByteBuffer.wrap(mensaje).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            // Every message whose type is not 0x62 is answered as a PC_to_RDR_XfrBlock with a
            // DataBlock. A CCID reader answers other commands, such as PC_to_RDR_GetSlotStatus,
            // with their own message types.
            respuesta = mensaje[0] == 0x62 ? atr : apdu(Arrays.copyOfRange(mensaje, 10, 10 + largo));
        }
        pendiente = ByteBuffer.allocate(10 + respuesta.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x80).putInt(respuesta.length).put(mensaje[5]).put(mensaje[6])
                .put((byte) (atr == null ? 0x42 : 0)).put((byte) (atr == null ? 0xFE : 0)).put((byte) 0)
                .put(respuesta).array();
        leidos = 0;
    }

    // Respuesta de la tarjeta a un APDU: SELECT por nombre o por archivo, READ BINARY
    private byte[] apdu(byte[] comando) {
        byte[] noExiste = {0x6A, (byte) 0x82};
        byte[] ok = {(byte) 0x90, 0x00};
        if (comando[1] == (byte) 0xA4) {
            byte[] nombre = Arrays.copyOfRange(comando, 5, 5 + (comando[4] & 0xFF));
            boolean existe = comando[2] == 0x04 ? Arrays.equals(nombre, aid)
                    : nombre.length == 2 && ((nombre[0] & 0xFF) << 8 | (nombre[1] & 0xFF)) == archivo;
            return existe ? ok : noExiste;
        }
        if (comando[1] == (byte) 0xB0) {
            int desde = Math.min((comando[2] & 0xFF) << 8 | (comando[3] & 0xFF), datos.length);
            // A read that starts at or runs past the end returns fewer bytes, or none, with 90 00.
            // ISO 7816-4 cards answer such reads with a warning or error status instead.
            int hasta = Math.min(desde + (comando[4] == 0 ? 256 : comando[4] & 0xFF), datos.length);
            return ByteBuffer.allocate(hasta - desde + 2).put(datos, desde, hasta - desde).put(ok).array();
        }
        return new byte[]{0x6D, 0x00};
    }
}
