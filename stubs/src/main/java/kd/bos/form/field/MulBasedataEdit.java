// Stand-in for the host's multi-select basedata field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
