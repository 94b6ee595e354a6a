package brimevel.utl;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document of a text field or area that holds at most limite characters, so the text always
 * fits its database column. Typed or pasted text beyond the limit is cut off.
 */
public class TextFieldLimit extends PlainDocument {

    private final int limite;

    public TextFieldLimit(int limite) {
        super();
        this.limite = limite;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        int libre = limite - getLength();
        if (libre <= 0) {
            return;
        }
        // Pasted text longer than the free room keeps only its start.
        if (str.length() > libre) {
            str = str.substring(0, libre);
        }
        super.insertString(offset, str, attr);
    }
}
