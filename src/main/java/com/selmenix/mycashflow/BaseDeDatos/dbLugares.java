/*
 * Maps one dbLugares row through ActiveAndroid. The place fragments filter on lugar_tipo by the
 * text "ingreso" or "gasto" and sort by lugar_nombre.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbLugares")
public class dbLugares extends Model {
    /**
     * Separate from the Model row Id; the fragments pass this value on as the id_lugar extra.
     */
    @Column
    public int id_lugar;
    @Column
    public String lugar_nombre;
    @Column
    public String lugar_tipo;
    @Column
    public String fecha_creacion;
    @Column
    public String fecha_creacion_nombre;
    @Column
    public String fecha_modificacion;
    @Column
    public String fecha_modificacion_nombre;
}
