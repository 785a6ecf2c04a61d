// Stand-in for the host's field control; its view records whether the field is mandatory.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).mandatory.put(getKey(), mustInput);
    }
}
