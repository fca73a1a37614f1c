/*
 * Finds word boundaries for MultiAutoCompleteTextView by scanning to the nearest space on each
 * side of the cursor.
 */
package com.selmenix.mycashflow.utilidades;

import android.widget.MultiAutoCompleteTextView;

//Separa las palabras por espacios, para completar cada una.
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        // For "ab cd" with cursor 5, the scan steps back to 3, just after the space.
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && text.charAt(i) != ' ') {
            i++;
        }
        return i;
    }

    public CharSequence terminateToken(CharSequence text) {
        // The trailing space makes the next findTokenStart begin after this word.
        return text + " ";
    }
}
