/*
 * Maps one dbProductos row through ActiveAndroid. The product fragments filter on producto_tipo by
 * the text "gasto" or "ingreso" and sort by producto_nombre.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbProductos")
public class dbProductos extends Model {
    /**
     * Separate from the Model row Id; the fragments pass this value on as the id_producto extra.
     */
    @Column
    public int id_producto;
    @Column
    public String producto_nombre;
    @Column
    public String producto_tipo;
    @Column
    public String fecha_creacion;
    @Column
    public String fecha_creacion_nombre;
    @Column
    public String fecha_modificacion;
    @Column
    public String fecha_modificacion_nombre;
}
