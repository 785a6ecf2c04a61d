// Stand-in for the host's portal card plug-in base.
package kd.bos.portal.pluginnew;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridCardPlugin extends AbstractFormPlugin {
    /** The plug-in hears clicks on these controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getView().getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }
}
