/*
 * Limits the list to records whose handleuser id is the current user and orders them newest first
 * by createtime.
 */
package kd.scm.pssc.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class PsscPackageGroupListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("handleuser.id",QCP.equals,currUserId);
        List<QFilter> qFilters = e.getQFilters();
        // The filter is appended to the event's list, so filters already in it stay.
        qFilters.add(qFilter);
        e.setOrderBy("createtime desc");
    }
}
