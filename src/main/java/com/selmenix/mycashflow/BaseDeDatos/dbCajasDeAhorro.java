/*
 * Maps one row of the dbCajasDeAhorro table through ActiveAndroid: each @Column field becomes a
 * column, and save, delete and the row Id come from Model.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbCajasDeAhorro")
public class dbCajasDeAhorro extends Model {
    @Column
    public int id_caja;
    @Column
    public String caja_nombre;
    /**
     * Held as text, like suma_caja, so any arithmetic on it needs a parse first.
     */
    @Column
    public String porcentaje;
    @Column
    public String suma_caja;
    @Column
    public int orden;
    @Column
    public String fecha_creacion;
    @Column
    public String fecha_creacion_nombre;
    @Column
    public String fecha_modificacion;
    @Column
    public String fecha_modificacion_nombre;
}
