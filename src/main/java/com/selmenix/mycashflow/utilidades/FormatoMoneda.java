/*
 * Formats stored amount strings as money, with ',' for decimals and '.' for thousands.
 */
package com.selmenix.mycashflow.utilidades;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FormatoMoneda {

    //Convierte un monto guardado ("1500.5") en dinero ("$ 1.500,50").
    public static String Convertir(String monto) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        DecimalFormat formato = new DecimalFormat("$ #,##0.00", simbolos);
        // Rounds to two decimals, so 1234567.891 gives "$ 1.234.567,89". Text that is not a number
        // makes parseDouble throw.
        return formato.format(Double.parseDouble(monto));
    }
}
