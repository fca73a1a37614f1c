/*
 * Maps the single-table dbDatos row through ActiveAndroid, mixing a text total, text coordinates
 * and several int columns. Each @Column field is a column, and persistence and the row Id come
 * from Model.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbDatos")
public class dbDatos extends Model {
    @Column
    public int id_dispositivo;
    @Column
    public String suma_total;
    @Column
    public String Latitud;
    @Column
    public String Longitud;
    @Column
    public String ultima_actualizacion_datos;
    @Column
    public int UsuarioInicioSesion;
    @Column
    public int MandarALogin;
    @Column
    public int MandarARegistroNombre;
    @Column
    public int firstTimeMainActivity;
    @Column
    public int barra_lateral_abrir_automaticamente;
    /**
     * Text column like the rest; nothing here limits its length or format.
     */
    @Column
    public String clave_android;
}
