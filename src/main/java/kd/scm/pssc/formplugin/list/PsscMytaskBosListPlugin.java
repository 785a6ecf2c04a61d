/*
 * Maps the task list's status tabs to handlestatus filters and shows or hides the tab controls.
 * beforeBindData hides or shows "toallocate" and "tabap" depending on the list entity (pssc_mytask
 * or pssc_taskmanage) and the parent form. setFilter turns the current tab into a handlestatus
 * filter. When the list is opened from a tracker or home form with an id filter, it selects "all"
 * and adds no status filter; when a handlestatus filter is already present, it hides the tabs so
 * the two status filters cannot clash. Page-cache keys "forRelation" and "isfrompage" carry state
 * between events, and the parent class's tabSelected reads "forRelation".
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class PsscMytaskBosListPlugin extends PsscBosListPlugin {
    public PsscMytaskBosListPlugin() {
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // pssc_mytask always hides the allocation tab, and tracker or home parents also hide the
        // whole tab bar.
        if ("pssc_mytask".equals(entityId)) {
            this.getView().setVisible(false, new String[]{"toallocate"});
            if ("botp_lookuptracker".equals(parentFormId) || "pbd_businesstracker".equals(parentFormId) || "pm_apphome".equals(parentFormId)) {
                this.getView().setVisible(false, new String[]{"tabap"});
            }
        } else if ("pssc_taskmanage".equals(entityId) && "pbd_businesstracker".equals(parentFormId)) {
            this.getView().setVisible(false, new String[]{"tabap"});
        } else {
            this.getView().setVisible(true, new String[]{"toallocate"});
        }

    }

    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        List<QFilter> qFilters = e.getQFilters();
        // The filters are checked as text: "id in" present and ".id in" absent means a filter on
        // the record's own id. For example, "id in (1,2)" passes, while "entryentity.id in (1,2)"
        // contains ".id in" and fails.
        if (("botp_lookuptracker".equals(parentFormId) || "pbd_businesstracker".equals(parentFormId) || "pm_apphome".equals(parentFormId) || "pssc_apphome".equals(parentFormId)) && qFilters.toString().contains("id in") && !qFilters.toString().contains(".id in")) {
            Tab tab = this.getView().getControl("tabap");
            // This branch adds no status filter, and selecting "all" makes the visible tab agree
            // with that.
            tab.selectTab("all");
            if ("pssc_apphome".equals(parentFormId)) {
                // For pssc_apphome, the flag stops the parent's tabSelected from clearing and
                // refreshing, and the tab bar is hidden.
                this.getPageCache().put("forRelation", "true");
                this.getView().setVisible(false, new String[]{"tabap"});
            }

        } else {
            boolean flag = false;
            // The first pass through this branch stores "true"; later passes keep whatever value
            // is already cached.
            if (this.getPageCache().get("isfrompage") == null) {
                this.getPageCache().put("isfrompage", "true");
            }

            // A handlestatus filter already in the list would conflict with the tab's status
            // filter, so the tabs are hidden and no custom filter is added.
            for (QFilter filter : qFilters) {
                String property = filter.getProperty();
                if ("handlestatus".equals(property)) {
                    flag = true;
                    break;
                }
            }

            if (flag) {
                this.getView().setVisible(false, new String[]{"tabap"});
                return;
            }

            this.getView().setVisible(true, new String[]{"tabap"});
            if (this.getPageCache().get("isfrompage") == null) {
                this.getPageCache().put("isfrompage", "false");
            }

            // This is null on the "all" tab for entities other than pssc_mytask, and for unknown
            // tab keys, so the list is then not narrowed by status.
            QFilter qFilter = this.getCustomFilter();
            if (qFilter != null) {
                e.getCustomQFilters().add(qFilter);
            }
        }

    }

    /**
     * Reverse of the tab-to-status mapping in getCustomFilter; "G" and any unlisted code map to
     * "all".
     */
    private String getTabByStatus(String status) {
        String result;
        switch(status) {
            case "A":
                result = "toallocate";
                break;
            case "B":
                result = "pendprocess";
                break;
            case "C":
                result = "source";
                break;
            case "D":
                result = "partorder";
                break;
            case "E":
                result = "ordered";
                break;
            case "F":
                result = "terminated";
                break;
            default:
                result = "all";
        }

        return result;
    }

    private QFilter getCustomFilter() {
        QFilter qFilter = null;
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // A null or empty current tab falls back to "pendprocess", which means status B.
        String tabKey = currentTab != null && !currentTab.isEmpty() ? currentTab : "pendprocess";
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        // pssc_mytask hides "toallocate", so if that tab is still current it is treated as
        // "pendprocess".
        if ("toallocate".equals(tabKey) && "pssc_mytask".equals(entityId)) {
            tabKey = "pendprocess";
        }

        // Each tab selects one handlestatus code from A to G; for example, "source" gives
        // handlestatus = "C".
        switch(tabKey) {
            case "toallocate":
                qFilter = new QFilter("handlestatus", "=", "A");
                break;
            case "pendprocess":
                qFilter = new QFilter("handlestatus", "=", "B");
                break;
            case "source":
                qFilter = new QFilter("handlestatus", "=", "C");
                break;
            case "partorder":
                qFilter = new QFilter("handlestatus", "=", "D");
                break;
            case "ordered":
                qFilter = new QFilter("handlestatus", "=", "E");
                break;
            case "terminated":
                qFilter = new QFilter("handlestatus", "=", "F");
                break;
            case "suspend":
                qFilter = new QFilter("handlestatus", "=", "G");
                break;
            case "all":
                // Because pssc_mytask has no allocation tab, its "all" still excludes status A;
                // other entities get no filter on "all".
                if ("pssc_mytask".equals(entityId)) {
                    qFilter = new QFilter("handlestatus", "!=", "A");
                }
                break;
            default:
                break;
        }

        return qFilter;
    }
}
