/*
 * Builds eight text fields from a reader response held as a byte array. After a header whose size
 * comes from byte 3, it walks records made of a 0x5F marker, a tag byte, a length byte and a
 * payload. Each payload is stored in the field chosen by its tag. Fields with no record, and every
 * field after the no-argument constructor, stay null.
 */
package com.example.myutils;

public class AbiDni {
    // dni
    private String dni;
    // Valida dni
    private String valDni;
    // Primer apellido
    private String pApellido;
    // Segundo apellido
    private String sApellido;
    // Primer nombre
    private String pNombre;
    // Sexo
    private String sexo;
    // Ubigeo actual
    private String ubigeoActual;
    // Grupo de votación
    private String grupoVotacion;

    /**
     * Crea un objeto AbiDNI con valores nulos
     */
    public AbiDni (){}

    public String getDNI() { return dni; }
    public String getValDni() { return valDni; }
    public String getPApellido() { return pApellido; }
    public String getSApellido() { return sApellido; }
    public String getPNombre() { return pNombre; }
    public String getSexo() { return sexo; }
    public String getUbigeoActual() { return ubigeoActual; }
    public String getGrupoVotacion() { return grupoVotacion; }

    /**
     * Crea un objeto AbiDNI a partir de la concatenación de un array de bytes recibidos
     * @param response array de bytes recibidos
     */
    public AbiDni(byte[] response) {
        String carga = "";
        // A null array, or one shorter than 4 bytes, leaves every field null, because byte 3 is
        // needed to find the first record.
        if (response == null || response.length < 4) {
            return;
        }
        // Records begin after 4 bytes plus the signed count in byte 3. For example, response[3] =
        // 6 starts reading at index 10.
        int posicion = 4 + response[3];
        // At most eight passes. A pass that finds no 0x5F marker does not advance, so the
        // remaining passes look at the same byte.
        for(int i=0; i<8; i++ ) {
            // The marker, tag and length bytes must all lie inside the array before any of them is
            // read.
            if (posicion < 0 || posicion + 2 >= response.length) {
                break;
            }
            if (response[posicion]==0x5F) {
                carga = "";
                byte tamCarga = response[posicion+2];
                // A payload that runs past the end stops parsing, and fields already set are kept.
                if (posicion + 3 + tamCarga > response.length) {
                    break;
                }
                for (int j = 0; j < tamCarga; j++) {
                    // Each byte is cast straight to a char, with no charset decoding.
                    carga = carga + (char) response[posicion + 3 + j];
                }
                // Unknown tags are skipped but still advance the position. A repeated tag
                // overwrites the earlier value.
                switch (response[posicion+1]) {
                    case 0x60: dni = carga; break;
                    case 0x61: valDni = carga; break;
                    case 0x62: pApellido = carga; break;
                    case 0x63: sApellido = carga; break;
                    case 0x64: pNombre = carga; break;
                    case 0x6A: sexo = carga; break;
                    case 0x21: ubigeoActual = carga; break;
                    case 0x22: grupoVotacion = carga; break;
                }
                // Skips the marker, tag, length and payload, so position 10 with a length of 8
                // moves to 21.
                posicion += 3 + tamCarga;
            }
        }
    }
}
