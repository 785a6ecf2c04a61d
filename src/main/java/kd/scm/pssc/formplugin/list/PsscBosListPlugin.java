/*
 * Base class for list plugins that reset the bill list whenever the user switches tabs in the
 * "tabap" container. registerListener attaches the plugin to that tab, and tabSelected then clears
 * the selection and reloads the data. The reset is skipped when the list was opened from
 * botp_lookuptracker, pbd_businesstracker or pm_apphome, or when the page cache holds
 * "forRelation" = "true", which a subclass sets.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

abstract class PsscBosListPlugin extends AbstractListPlugin implements TabSelectListener {
    public PsscBosListPlugin() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        // Lists without the tab control skip registration, so tabSelected is never called for
        // them.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (!"botp_lookuptracker".equals(parentFormId) && !"pbd_businesstracker".equals(parentFormId) && !"pm_apphome".equals(parentFormId)) {
            // PsscMytaskBosListPlugin.setFilter writes this flag when the list is opened from
            // pssc_apphome, so tab changes then keep the current rows and selection.
            if ("true".equals(this.getPageCache().get("forRelation"))) {
                return;
            }

            BillList billlistap = this.getView().getControl("billlistap");
            // Clearing first drops selections made among the previous tab's rows before the
            // reload.
            billlistap.clearSelection();
            billlistap.refreshData();
        }

    }
}
