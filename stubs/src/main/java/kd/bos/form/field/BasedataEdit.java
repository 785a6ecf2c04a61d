// Stand-in for the host's basedata field control (F7): its listeners run before the pick list opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user opens the pick list: each listener may filter it or cancel. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        f7Listeners.forEach(l -> l.beforeF7Select(e));
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** The user picked rows in the pick list. */
    public void fireAfterF7Select(AfterF7SelectEvent e) {
        afterListeners.forEach(l -> l.afterF7Select(e));
    }
}
