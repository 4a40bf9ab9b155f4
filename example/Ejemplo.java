/*
 * Ejemplo: lo que hace una app con Lectora, aqui sobre la lectora simulada de stubs/
 * (no hay lectora USB real). Se corre con: mvn -q test -Dtest=Ejemplo
 */
package example;

import android.content.Context;

import com.example.myutils.AbiDni;
import com.example.myutils.Lectora;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import stubs.LectoraSimulada;

/**
 * Robolectric supplies the Application that Lectora is built with. LectoraSimulada keeps one
 * reader per Application, so every run starts with no device plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    // ATR y aplicacion del DNI electronico, los que Lectora espera
    public static final byte[] ATR_DNI = {0x3B, (byte) 0xDD, 0x18, 0x00, (byte) 0x81, 0x31,
            (byte) 0xFE, 0x45, (byte) 0x80, (byte) 0xF9, (byte) 0xA0,
            0x00, 0x00, 0x00, 0x77, 0x01, 0x00, 0x70, 0x0A, (byte) 0x90, 0x00, (byte) 0x8B};
    /**
     * LectoraSimulada answers a SELECT by name with 90 00 only when the name equals these sixteen
     * bytes exactly.
     */
    public static final byte[] AID_DNI = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x77,
            0x01, 0x00, 0x70, 0x0A, 0x10, 0x00, (byte) 0xF1, 0x00, 0x00, 0x01, 0x00};
    /**
     * LectoraSimulada matches this against the two name bytes of a SELECT by file, high byte
     * first, so it must be sent as FD 01.
     */
    public static final int ARCHIVO_DNI = 0xFD01;

    // Archivo de una tarjeta de muestra: cabecera que salta 120 bytes, luego los ocho campos
    public static byte[] archivoDeMuestra() {
        ByteArrayOutputStream archivo = new ByteArrayOutputStream();
        // The fourth header byte, 120, counts the filler bytes written next, so the first field
        // starts at offset 124.
        archivo.writeBytes(new byte[]{0x00, 0x00, 0x00, 120});
        archivo.writeBytes(new byte[120]);
        String[] campos = {"12345678", "9", "QUISPE", "MAMANI", "ROSA", "F", "150101", "000123"};
        // These tags pair by index with campos. AbiDniTest shows 0x60 feeding getDNI, 0x6A feeding
        // getSexo and 0x22 feeding getGrupoVotacion.
        byte[] etiquetas = {0x60, 0x61, 0x62, 0x63, 0x64, 0x6A, 0x21, 0x22};
        for (int i = 0; i < campos.length; i++) {
            // Each field is 5F, its tag, a one-byte length and the text. Here length() equals the
            // byte count only because every value is ASCII.
            archivo.writeBytes(new byte[]{0x5F, etiquetas[i], (byte) campos[i].length()});
            archivo.writeBytes(campos[i].getBytes());
        }
        return archivo.toByteArray();
    }

    @Test
    public void leerDni() {
        Context contexto = RuntimeEnvironment.getApplication();
        // The reader and the card are in place before Lectora is built. insertarTarjeta also
        // queues the card-present state, and EsperarTarjetaConectada prints it as 3.
        LectoraSimulada.conectar();
        LectoraSimulada.insertarTarjeta(ATR_DNI, AID_DNI, ARCHIVO_DNI, archivoDeMuestra());

        Lectora lectora = new Lectora(contexto);
        // Permission has to come before getLectoraParams. LectoraTest shows that, without
        // permission, the parameters stay at "No Lectora" and waiting for the card gives -1.
        lectora.getPermiso();
        lectora.getLectoraParams();
        System.out.println("Estado: " + lectora.getEstado());
        System.out.println("Evento de tarjeta: " + lectora.EsperarTarjetaConectada());
        System.out.println("Es DNI: " + lectora.thisCardIsDNI());
        AbiDni dni = lectora.getAbiDni();
        System.out.println("DNI: " + dni.getDNI());
        System.out.println("Valida DNI: " + dni.getValDni());
        System.out.println("Primer apellido: " + dni.getPApellido());
        System.out.println("Segundo apellido: " + dni.getSApellido());
        System.out.println("Primer nombre: " + dni.getPNombre());
        System.out.println("Sexo: " + dni.getSexo());
        System.out.println("Ubigeo actual: " + dni.getUbigeoActual());
        System.out.println("Grupo de votacion: " + dni.getGrupoVotacion());
    }
}
