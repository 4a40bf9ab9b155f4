/*
 * Checks how AbiDni reads a card file. The file has a header whose fourth byte counts the bytes to
 * skip, then fields of 5F, tag, length and text that feed eight getters. Null, too-short or
 * cut-off input leaves fields null instead of throwing.
 */
package com.example.myutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AbiDniTest {

    @Test
    public void leeLosOchoCampos() {
        // The header 01 02 03 02 skips two more bytes, so the fields start at offset 6. The
        // trailing 90 00 status does not disturb the eight fields.
        AbiDni abi = new AbiDni(new byte[]{0x01, 0x02, 0x03, 0x02, 0x00, 0x00,
                0x5F, 0x60, 0x03, '1', '2', '3',
                0x5F, 0x61, 0x01, '4',
                0x5F, 0x62, 0x02, 'P', 'A',
                0x5F, 0x63, 0x02, 'S', 'A',
                0x5F, 0x64, 0x02, 'P', 'N',
                0x5F, 0x6A, 0x01, 'M',
                0x5F, 0x21, 0x02, 'U', 'A',
                0x5F, 0x22, 0x02, 'G', 'V', (byte) 0x90, 0x00});
        assertEquals("123", abi.getDNI());
        assertEquals("4", abi.getValDni());
        assertEquals("PA", abi.getPApellido());
        assertEquals("SA", abi.getSApellido());
        assertEquals("PN", abi.getPNombre());
        assertEquals("M", abi.getSexo());
        assertEquals("UA", abi.getUbigeoActual());
        assertEquals("GV", abi.getGrupoVotacion());
    }

    @Test
    public void respuestaNulaCortaOTruncadaNoLanza() {
        assertNull(new AbiDni(null).getDNI());
        // These three bytes are fewer than the four-byte header, so no field is read.
        assertNull(new AbiDni(new byte[]{0x5F, 0x60, 0x01}).getDNI());
        // The second field claims 5 bytes but only 1 follows. getValDni stays null while the
        // complete first field is still kept.
        AbiDni truncada = new AbiDni(new byte[]{0, 0, 0, 0,
                0x5F, 0x60, 0x01, '7',
                0x5F, 0x61, 0x05, '8'});
        assertEquals("7", truncada.getDNI());
        assertNull(truncada.getValDni());
    }
}
