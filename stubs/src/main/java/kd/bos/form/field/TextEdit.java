// Stand-in for the host's text field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
