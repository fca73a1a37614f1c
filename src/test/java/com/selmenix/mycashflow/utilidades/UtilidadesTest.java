/*
 * Tests the FormatoMoneda, SpaceTokenizer and ComprobarDatosUsuario helpers. It runs under
 * Robolectric so that dbUsuario.save works against the app's database.
 */
package com.selmenix.mycashflow.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Las reglas de las utilidades en que se apoyan las listas, los formularios y el login. */
@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

    @Test
    public void elDineroSeMuestraConPuntosDeMilesYComaDecimal() {
        // 1500.5 gets a dot for thousands, a comma for decimals and two decimal places.
        assertEquals("$ 1.500,50", FormatoMoneda.Convertir("1500.5"));
        // 1234567.891 keeps only two decimals, giving ,89, with dots at every thousands group.
        assertEquals("$ 1.234.567,89", FormatoMoneda.Convertir("1234567.891"));
        // For negatives, the minus sign goes before the currency symbol.
        assertEquals("-$ 20,00", FormatoMoneda.Convertir("-20"));
    }

    @Test
    public void elSeparadorCompletaSoloLaPalabraQueSeEscribe() {
        SpaceTokenizer separador = new SpaceTokenizer();
        // With the cursor at 9, the end of "pan dulce", the token starts at 4, just after the
        // space at index 3.
        assertEquals(4, separador.findTokenStart("pan dulce", 9));
        assertEquals(0, separador.findTokenStart("pan dulce", 2));
        // From 0, the token ends at 3, the index of the first space.
        assertEquals(3, separador.findTokenEnd("pan dulce", 0));
        assertEquals("pan ", separador.terminateToken("pan").toString());
    }

    @Test
    public void alUsuarioLeFaltanDatosSiAlgunoEstaVacioOEsCero() {
        dbUsuario usuario = new dbUsuario();
        usuario.usuarioNombre = "Ana";
        usuario.usuarioApellido = "Pérez";
        usuario.usuarioNacimiento = "03/05/1990";
        usuario.usuarioSexo = "Mujer";
        usuario.save();
        // analizarDatos returns true when data is missing, so a fully filled user gives false.
        assertFalse(ComprobarDatosUsuario.analizarDatos());
        // A birth date of "0" counts as missing.
        usuario.usuarioNacimiento = "0";
        usuario.save();
        assertTrue(ComprobarDatosUsuario.analizarDatos());
        usuario.usuarioNacimiento = "03/05/1990";
        // A null sex also counts as missing.
        usuario.usuarioSexo = null;
        usuario.save();
        assertTrue(ComprobarDatosUsuario.analizarDatos());
    }
}
