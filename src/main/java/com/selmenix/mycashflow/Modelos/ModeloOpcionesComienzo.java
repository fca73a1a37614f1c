/*
 * Holds an icon resource id and a title, set together or left default.
 */
package com.selmenix.mycashflow.Modelos;

public class ModeloOpcionesComienzo{

    public int iconId;
    public String title;

    public ModeloOpcionesComienzo(){

    }

    public ModeloOpcionesComienzo(int icon, String title){
        iconId = icon;
        this.title = title;
    }
}
