/*
 * Drives a USB card reader through Android's UsbManager and reads card data from it. open picks
 * the first device that has a USB_CLASS_CSCID interface and opens it, and getInterfaz then takes
 * that interface's bulk and interrupt endpoints. Both must run, as getLectoraParams does, before
 * Enviar, Recibir or the Esperar methods, which all use these shared fields. Commands go out as
 * raw byte arrays. Replies carry a 10-byte header with a length and may span several packets.
 * Recibir turns a reply into hex text, and readFullResponse returns it as bytes for AbiDni to
 * parse.
 */
package com.example.myutils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class Lectora {

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection deviceConnection;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointEvent;
    /**
     * Status text shown by getEstado. It is updated by open, getInterfaz and getPermiso.
     */
    private String estado;
    /**
     * 0 when created or reset, -1 when no device is attached, -2 when devices exist but none
     * matched, 1 when a reader was identified.
     */
    private int estadoCodigo;
    private Context context;

    /**
     * Only stores the context; no USB access happens until open or getPermiso.
     */
    public Lectora(Context context) {

        this.context = context;

        estado="creado";
        estadoCodigo = 0;

    }

    public String getEstado() {
        return estado;
    }

    /**
     * Boxed and null until open or getPermiso sets it, so one of them must run before any method
     * that tests it.
     */
    private Boolean conectado;

    /**
     * Clears the interface and endpoints and closes any connection, so open and getInterfaz must
     * run again before transfers. estado is left for the caller to set.
     */
    private void resetState() {
        usbInterface = null;
        endpointOut = null;
        endpointIn = null;
        endpointEvent = null;
        if (deviceConnection != null) {
            deviceConnection.close();
        }
        deviceConnection = null;
        estadoCodigo = 0;
    }

    /**
     * Conecta con la Lectora
     */
    public void open() {

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> i = deviceList.values().iterator();

        // With no devices the state is cleared. Otherwise the status starts as not identified and
        // changes only if the loop finds a matching interface.
        if (deviceList.isEmpty()) {
            conectado = false;
            estado="No Lectora";
            estadoCodigo = -1;
            resetState();
        } else {
            conectado = false;
            estado="Lectora no identificado";
            estadoCodigo = -2;
        }
        while (i.hasNext()) {
            usbDevice = i.next();

            int clInterface = 0;
            // Stops at the first interface of class USB_CLASS_CSCID. usbInterface keeps the last
            // interface examined, which is the match when the loop ends early.
            for (int j = 0; j < usbDevice.getInterfaceCount() && clInterface != UsbConstants.USB_CLASS_CSCID; j++) {
                usbInterface = usbDevice.getInterface(j);
                clInterface = usbInterface.getInterfaceClass();
            }

            if (clInterface == UsbConstants.USB_CLASS_CSCID)
            {
                // A previous connection is closed before it is replaced.
                if (deviceConnection != null) {
                    deviceConnection.close();
                }
                deviceConnection = usbManager.openDevice(usbDevice);
                // openDevice can return null, for example without permission. conectado follows
                // that result, while estado still reports the reader as identified.
                conectado = deviceConnection != null;
                estado="Lectora identificada";
                estadoCodigo = 1;
                // Only the first matching device is used.
                break;
            }
        }

    }

    /**
     * Lee la interfaz Lectora
     */
    public void getInterfaz() {

        // Endpoints are cleared first so none from an earlier interface remain. If several bulk
        // endpoints share a direction, the last one wins. The interrupt endpoint is later used for
        // card events.
        if (usbInterface != null) {
            endpointOut = null;
            endpointIn = null;
            endpointEvent = null;

            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        endpointOut = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        endpointIn = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    endpointEvent = endpoint;
                }
            }
            estado = "Interfaz leida";
        } else {
            estado = "No Lectora";
        }

    }

    // Envía un array de Bytes.
    public void Enviar(byte[] Arreglo) {

        // Nothing is sent when not connected. A timeout of 0 blocks until the transfer ends.
        if (conectado) {

            deviceConnection.bulkTransfer(endpointOut,Arreglo, Arreglo.length, 0);

        }

    }
    // Recibe un array de Bytes
    public String Recibir() {
        if (!conectado) {
            return "No Lectora";
        }

        StringBuilder respuestaB = new StringBuilder();
        byte[] bufferInLectora = new byte[endpointIn.getMaxPacketSize()];
        int MAX_BLOCK_SIZE = endpointIn.getMaxPacketSize();
        // The first packet starts with a 10-byte header. Bytes 1 and 2 give the payload length,
        // low byte first, so 0x2C, 0x01 gives 44 + 1*256 = 300.
        deviceConnection.bulkTransfer(endpointIn, bufferInLectora, bufferInLectora.length, 0);
        int Len;
        Len = toUnsigned(bufferInLectora[1])+
                (toUnsigned(bufferInLectora[2]))*256;
        // A zero length is reported as the header bytes at index 7 and 8 in hex, not as data.
        if (Len==0){
            respuestaB.append("Error: ");
            respuestaB.append(String.format (" %02X ", bufferInLectora[7]));
            respuestaB.append(String.format (" %02X ", bufferInLectora[8]));
            return respuestaB.toString();
        }
        byte[] respuesta = new byte[Len];
        // Packets needed for header plus payload, rounded up, minus the one already read. With a
        // packet size of 64 and Len 200, the 210 bytes need 4 packets, so 3 more are read.
        int bloques = ((Len+10)/MAX_BLOCK_SIZE+((Len+10)%MAX_BLOCK_SIZE==0?0:1))-1; //Hay un paquete atrasado, por ello se resta 1 y se agrega en el for siguiente

        // The first packet holds at most the packet size minus 10 payload bytes, for example 54 of
        // 64.
        System.arraycopy(bufferInLectora, 10, respuesta, 0, Math.min(MAX_BLOCK_SIZE - 10, Len));
        for (int i = 0; i < bloques; i++) {
            deviceConnection.bulkTransfer(endpointIn, bufferInLectora, bufferInLectora.length, 0);
            // Later packets have no header. The first of them lands right after those bytes
            // (offset 54 in the example), trimmed to what is left of Len.
            if (i == 0) {
                // Primer bloque. Ya se sumó anteriormente los 10 bytes
                System.arraycopy(bufferInLectora, 0,
                        respuesta, (MAX_BLOCK_SIZE-10), Math.min(bufferInLectora.length, Len - (MAX_BLOCK_SIZE-10)));
            } else if (Len - MAX_BLOCK_SIZE * i - (MAX_BLOCK_SIZE - 10) >= MAX_BLOCK_SIZE) {
                // Whole packets are copied while at least a full packet remains beyond this
                // block's offset.
                System.arraycopy(bufferInLectora, 0,
                        respuesta, (MAX_BLOCK_SIZE-10)+(i * MAX_BLOCK_SIZE), bufferInLectora.length);
            } else {
                // The last block copies only the remainder. With Len 200, i = 2 gives 200 - 128 -
                // 54 = 18 bytes at offset 182, filling the array exactly.
                System.arraycopy(bufferInLectora, 0,
                        respuesta, (MAX_BLOCK_SIZE-10)+(i * MAX_BLOCK_SIZE),
                        (Len - MAX_BLOCK_SIZE * i - (MAX_BLOCK_SIZE - 10)) % MAX_BLOCK_SIZE);
            }
        }
        // Each byte becomes " XX " with a space on both sides; thisCardIsDNI compares against this
        // exact format.
        for(byte b:respuesta){
            respuestaB.append(String.format (" %02X ", b));
        }
        return respuestaB.toString();
    }
    // Recibe un array de Bytes; nulo si no hay lectora conectada
    private byte[] readFullResponse() {
        // Uses the same reassembly as Recibir but has no zero-length branch and returns raw bytes.
        // A zero length yields an empty array, which AbiDni parses as all null.
        if (!conectado) {
            return null;
        }
        byte[] bufferInLectora = new byte[endpointIn.getMaxPacketSize()];
        int MAX_BLOCK_SIZE=endpointIn.getMaxPacketSize();
        deviceConnection.bulkTransfer(endpointIn, bufferInLectora, bufferInLectora.length,0);
        int Len;
        Len = toUnsigned(bufferInLectora[1])+
                (toUnsigned(bufferInLectora[2]))*256;
        byte[] respuesta = new byte[Len];
        int bloques = ((Len+10)/MAX_BLOCK_SIZE+((Len+10)%MAX_BLOCK_SIZE==0?0:1))-1;   //Hay un paquete atrasado, por ello se resta 1 y se agrega en el for siguiente

        System.arraycopy(bufferInLectora, 10, respuesta, 0, Math.min(MAX_BLOCK_SIZE-10, Len));
        for (int i = 0; i < bloques; i++) {
            deviceConnection.bulkTransfer(
                    endpointIn, bufferInLectora, bufferInLectora.length,0);
            if (i == 0) {                           // Primer bloque. Ya se sumó anteriormente los 10 bytes
                System.arraycopy(
                        bufferInLectora, 0, respuesta, (MAX_BLOCK_SIZE-10), Math.min(bufferInLectora.length, Len - (MAX_BLOCK_SIZE-10)));
            } else if (Len - MAX_BLOCK_SIZE * i - (MAX_BLOCK_SIZE-10) >= MAX_BLOCK_SIZE) {
                System.arraycopy(bufferInLectora,                   0,
                        respuesta, (MAX_BLOCK_SIZE-10)+(i * MAX_BLOCK_SIZE), bufferInLectora.length);
            } else {
                System.arraycopy(bufferInLectora, 0, respuesta, (MAX_BLOCK_SIZE-10)+(i * MAX_BLOCK_SIZE),
                        (Len - MAX_BLOCK_SIZE * i - (MAX_BLOCK_SIZE-10) ) % MAX_BLOCK_SIZE);
            }
        }
        return respuesta;
    }
    // Recibe el ATR de la Lectora
    public String ATR() {

        // Sends the 10-byte command and returns the reply as hex text from Recibir.
        Enviar(new byte[]{0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        return Recibir();
    }

    // Solicita el permiso al servicio usb
    public void getPermiso(){

        // Asks for access to every listed device, not only the reader. The grant comes back
        // asynchronously, so open may still get no connection right after this call.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> i = deviceList.values().iterator();

        // Unlike open, a non-empty list leaves conectado and estado as they were.
        if (deviceList.isEmpty()) {
            conectado = false;
            estado="No Lectora";
            estadoCodigo = -1;
            resetState();
        }
        while (i.hasNext()) {
            usbDevice = i.next();

            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                        new Intent("com.android.example.USB_PERMISSION"), 0);

            usbManager.requestPermission(usbDevice, mPermissionIntent);

        }

    }

    public void getLectoraParams() {
        // The order matters: getInterfaz reads the interface that open chose.
        open();
        getInterfaz();
    }

    public String getDni() {

        byte[] ATR={0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] Conecta={0x6F, 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, (byte)0xA4, 0x04, 0x00, 0x10, (byte)0xA0, 0x00, 0x00, 0x00, 0x77,
                0x01, 0x00, 0x70, 0x0A, 0x10, 0x00, (byte)0xF1, 0x00, 0x00, 0x01, 0x00,};
        byte[] GetProtocol={0x6F, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                (byte)0xA4, 0x00, 0x00, 0x02, (byte)0xFD, 0x01,};
        byte[] GetReader={0x6F, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                (byte)0xB0, 0x00, 0x00, 0x00,};

        // Each reply is read and discarded so that the next read starts at the next response. Only
        // the final reply is read in full and parsed.
        Enviar(ATR); Recibir();
        Enviar(Conecta); Recibir();
        Enviar(GetProtocol); Recibir();
        Enviar(GetReader);

        // A null response (not connected) makes every field null, so null is returned.
        return new AbiDni(readFullResponse()).getDNI();
    }

    public AbiDni getAbiDni() {

        byte[] ATR={0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] Conecta={0x6F, 0x15, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, (byte)0xA4, 0x04, 0x00, 0x10, (byte)0xA0, 0x00, 0x00, 0x00, 0x77,
                0x01, 0x00, 0x70, 0x0A, 0x10, 0x00, (byte)0xF1, 0x00, 0x00, 0x01, 0x00,};
        byte[] GetProtocol={0x6F, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                (byte)0xA4, 0x00, 0x00, 0x02, (byte)0xFD, 0x01,};
        byte[] GetReader={0x6F, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                (byte)0xB0, 0x00, 0x00, 0x00,};

        // Same exchange as getDni, but every parsed field is returned.
        Enviar(ATR); Recibir();
        Enviar(Conecta); Recibir();
        Enviar(GetProtocol); Recibir();
        Enviar(GetReader);

        return new AbiDni(readFullResponse());
    }

    // Devuelve el byte de estado del evento de tarjeta; -1 sin lectora o si falla la transferencia
    public int EsperarTarjetaEvento() {

        byte[] response;

        if (!conectado) {
            return -1;
        }
        // Reads one packet from the interrupt endpoint with no timeout and returns its second byte
        // as a signed value.
        response = new byte[endpointEvent.getMaxPacketSize()];
        if (deviceConnection.bulkTransfer(endpointEvent, response, response.length,0) < 0) {
            return -1;
        }
        return response[1];

    }

    // Espera hasta recibir el estado 0 o 3; -1 sin lectora o si falla la transferencia
    public int EsperarTarjetaConectada() {

        byte[] response;
        if (!conectado) {
            return -1;
        }
        response = new byte[endpointEvent.getMaxPacketSize()];
        // Keeps reading event packets and ignores other states until one reports 0 or 3.
        while (true) {
            if (deviceConnection.bulkTransfer(endpointEvent, response, response.length,0) < 0) {
                return -1;
            }
            if ((response[1] == 0)|(response[1] == 3)) {
                return response[1];
            }
        }
    }

    // Espera hasta recibir el estado 0 o 2; -1 sin lectora o si falla la transferencia
    public int EsperarTarjetaDesconectada() {

        byte[] response;
        if (!conectado) {
            return -1;
        }
        response = new byte[endpointEvent.getMaxPacketSize()];
        // Keeps reading event packets and ignores other states until one reports 0 or 2.
        while (true) {
            if (deviceConnection.bulkTransfer(endpointEvent, response, response.length,0) < 0) {
                return -1;
            }
            if ((response[1] == 0)|(response[1] == 2)) {
                return response[1];
            }
        }
    }

    /**
     * Maps -128..-1 to 128..255 so that length bytes add up correctly; for example, (byte)0xC8,
     * which is -56, becomes 200.
     */
    private static int toUnsigned(byte b) {
        if (b < 0)
            return b + 256;
        return b;
    }

    public boolean existeDispositivoConectado() {
        // Only checks that some USB device is attached, of any class.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList.isEmpty()) {
            return false;
        }

        return true;
    }

    public boolean thisCardIsDNI() {

        String ATR_read;
        byte[] ATR_check ={0x3B, (byte) 0xDD, 0x18, 0x00, (byte) 0x81, 0x31,
                (byte) 0xFE, 0x45, (byte) 0x80, (byte)0xF9, (byte) 0xA0,
                0x00, 0x00, 0x00, 0x77, 0x01, 0x00, 0x70, 0x0A, (byte) 0x90, 0x00, (byte) 0x8B};
        StringBuilder respuestaB = new StringBuilder();

        ATR_read = ATR();
        // Formats the expected ATR the same way as Recibir and compares the text exactly, so an
        // error reply or "No Lectora" never matches.
        for(int i = 0; i < ATR_check.length; i++) {
            byte b = ATR_check[i];
            respuestaB.append(String.format (" %02X ", b));
        }
        if (respuestaB.toString().equals(ATR_read)) {
            return true;
        }
        else {
            return false;
        }

    }

}
