/*
 * Maps one dbFlujoDeDinero row through ActiveAndroid, pointing at other tables by the int ids
 * id_caja, id_producto and id_lugar. Amounts and dates are kept as text. Each @Column field is a
 * column, with persistence from Model.
 */
package com.selmenix.mycashflow.BaseDeDatos;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "dbFlujoDeDinero")
public class dbFlujoDeDinero extends Model {
    @Column
    public int id_flujo;
    @Column
    public int id_transferencia;
    @Column
    public String tipo_operacion;
    @Column
    public int id_caja;
    @Column
    public int id_producto;
    @Column
    public int id_lugar;
    @Column
    public String tipo;
    /**
     * The three monto columns are stored independently as text; nothing here keeps them
     * consistent.
     */
    @Column
    public String monto;
    @Column
    public String monto_ingreso;
    @Column
    public String monto_gasto;
    @Column
    public String descripcion;
    @Column
    public String fecha;
    @Column
    public String cuando_dia;
    @Column
    public String cuando_semana;
    @Column
    public String cuando_mes;
    @Column
    public String fecha_creacion;
    @Column
    public String fecha_creacion_nombre;
}
