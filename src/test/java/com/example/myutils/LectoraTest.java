/*
 * Tests Lectora against LectoraSimulada. Each test gets a fresh Application, so the reader starts
 * unplugged until conectar adds it. Then getPermiso and getLectoraParams must run, in that order,
 * before any read. insertarTarjeta and retirarTarjeta queue slot states that the EsperarTarjeta
 * methods return as 3 or 2. ATR and Recibir report bytes as text in the format hex builds.
 */
package com.example.myutils;

import static example.Ejemplo.AID_DNI;
import static example.Ejemplo.ARCHIVO_DNI;
import static example.Ejemplo.ATR_DNI;
import static example.Ejemplo.archivoDeMuestra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LectoraSimulada;

@RunWith(RobolectricTestRunner.class)
public class LectoraTest {

    /**
     * JUnit makes a new instance per test, so this Lectora is built on that test's Application,
     * before any device is plugged in.
     */
    private final Lectora lectora = new Lectora(RuntimeEnvironment.getApplication());

    // Lo que hace la app antes de leer: permiso y parametros de la lectora
    private void prepararLectora() {
        // Without permission first, getLectoraParams leaves the reader at "No Lectora", as
        // getPermisoDaPermiso shows.
        lectora.getPermiso();
        lectora.getLectoraParams();
    }

    private static String hex(byte[] bytes) {
        StringBuilder texto = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes " %02X ", so neighbouring bytes are split by two spaces. For
            // example, {0x42, 0xFE} gives " 42  FE ".
            texto.append(String.format(" %02X ", b));
        }
        return texto.toString();
    }

    @Test
    public void leeParametrosYSinLectoraLoDice() {
        lectora.getLectoraParams();
        // With no device at all, both getEstado and Recibir report "No Lectora".
        assertEquals("No Lectora", lectora.getEstado());
        assertEquals("No Lectora", lectora.Recibir());

        // un dispositivo USB que no es lectora
        LectoraSimulada.conectar(UsbConstants.USB_CLASS_HID);
        Lectora otra = new Lectora(RuntimeEnvironment.getApplication());
        otra.getPermiso();
        otra.getLectoraParams();
        assertEquals("No Lectora", otra.ATR());
        assertNull(otra.getDni());

        // The device name includes the class, so this adds the reader beside the HID device
        // instead of replacing it, and the first Lectora still finds its interface.
        LectoraSimulada.conectar();
        prepararLectora();
        assertEquals("Interfaz leida", lectora.getEstado());
    }

    @Test
    public void existeDispositivoConectado() {
        assertFalse(lectora.existeDispositivoConectado());
        LectoraSimulada.conectar();
        assertTrue(lectora.existeDispositivoConectado());
    }

    @Test
    public void getPermisoDaPermiso() {
        UsbDevice dispositivo = LectoraSimulada.conectar();
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, new byte[0]);
        // The card is inserted, but without permission ATR still gives "No Lectora" and the wait
        // returns -1 at once.
        lectora.getLectoraParams();
        assertEquals("No Lectora", lectora.ATR());
        assertEquals(-1, lectora.EsperarTarjetaConectada());

        // ShadowPermisoUsb grants at once. After the parameters are read again, the 0x03 state
        // queued by insertarTarjeta is still pending and comes back as 3.
        lectora.getPermiso();
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)
                .hasPermission(dispositivo));
        lectora.getLectoraParams();
        assertEquals(3, lectora.EsperarTarjetaConectada());
    }

    @Test
    public void atrDeLaTarjetaOErrorSinTarjeta() {
        LectoraSimulada.conectar();
        prepararLectora();
        // With no card, the simulated reader answers with status bytes 42 FE and no data, and ATR
        // prefixes them with "Error: ".
        assertEquals("Error:  42  FE ", lectora.ATR());
        byte[] atr = {0x3B, 0x02, 0x14, 0x50};
        LectoraSimulada.insertarTarjeta(atr, AID_DNI, ARCHIVO_DNI, new byte[0]);
        assertEquals(hex(atr), lectora.ATR());
    }

    @Test
    public void reconoceElAtrDelDni() {
        LectoraSimulada.conectar();
        prepararLectora();
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, new byte[0]);
        // Both cards share AID_DNI and differ only in ATR, so the decision here follows the ATR.
        assertTrue(lectora.thisCardIsDNI());
        LectoraSimulada.insertarTarjeta(new byte[]{0x3B, 0x02, 0x14, 0x50}, AID_DNI, ARCHIVO_DNI, new byte[0]);
        assertFalse(lectora.thisCardIsDNI());
    }

    @Test
    public void recibirJuntaUnaRespuestaDeVariosPaquetes() {
        // The reply is 10 header bytes, 200 data bytes and 90 00, 212 in all. At 64 bytes per
        // packet it arrives as 64, 64, 64 and 20, and Recibir must join the packets and drop the
        // header.
        byte[] datos = new byte[200];
        for (int i = 0; i < datos.length; i++) {
            datos[i] = (byte) i;
        }
        LectoraSimulada.conectar();
        prepararLectora();
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, datos);
        // This is a raw CCID block of type 0x6F whose bytes 1 to 4 hold the APDU length, 5,
        // little-endian. The APDU starts at byte 10: 00 B0 00 00 00, a READ BINARY from offset 0
        // with Le 0. The simulation takes Le 0 as 256 and caps it at the 200 bytes present.
        lectora.Enviar(new byte[]{0x6F, 0x05, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xB0, 0, 0, 0});
        assertEquals(hex(datos) + " 90  00 ", lectora.Recibir());
    }

    @Test
    public void leeElDniDeLaTarjeta() {
        LectoraSimulada.conectar();
        prepararLectora();
        // The reader is ready but no card is inserted, so no DNI is read.
        assertNull(lectora.getDni());
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, archivoDeMuestra());
        assertEquals("12345678", lectora.getDni());
        AbiDni abi = lectora.getAbiDni();
        assertEquals("QUISPE", abi.getPApellido());
        assertEquals("000123", abi.getGrupoVotacion());
    }

    @Test
    public void esperaLosEventosDeTarjeta() throws Exception {
        LectoraSimulada.conectar();
        prepararLectora();
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, new byte[0]);
        assertEquals(3, lectora.EsperarTarjetaConectada());
        LectoraSimulada.retirarTarjeta();
        // retirarTarjeta queued state 0x02, returned here as 2.
        assertEquals(2, lectora.EsperarTarjetaDesconectada());
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, new byte[0]);
        // EsperarTarjetaEvento returns whichever state comes next, here the 3 from the new
        // insertion.
        assertEquals(3, lectora.EsperarTarjetaEvento());
        // llega otro estado y luego falla la transferencia, como con la lectora desenchufada
        LectoraSimulada.retirarTarjeta();
        // The queued 0x02 is not a connection, so the wait reads again. The queue is then empty
        // and the transfer returns -1, which the wait passes on. The daemon thread and the
        // 20-second limit turn a wait that never returns into a failure instead of a hang.
        FutureTask<Integer> espera = new FutureTask<>(lectora::EsperarTarjetaConectada);
        Thread hilo = new Thread(espera);
        hilo.setDaemon(true);
        hilo.start();
        assertEquals(-1, (int) espera.get(20, TimeUnit.SECONDS));
    }
}
