package com.selmenix.mycashflow.utilidades;

import com.activeandroid.query.Select;
import com.selmenix.mycashflow.BaseDeDatos.dbUsuario;

public class ComprobarDatosUsuario {

    //Devuelve true si al usuario le falta el nombre, el apellido, el nacimiento o el sexo.
    public static boolean analizarDatos() {
        dbUsuario usuario = new Select().from(dbUsuario.class).executeSingle();
        return falta(usuario.usuarioNombre) || falta(usuario.usuarioApellido)
                || falta(usuario.usuarioNacimiento) || falta(usuario.usuarioSexo);
    }

    private static boolean falta(String dato) {
        return dato == null || dato.compareTo("0") == 0;
    }
}
