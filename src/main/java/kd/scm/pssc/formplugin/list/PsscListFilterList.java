/*
 * Restricts the list to records whose handleuser is the current user by appending one filter in
 * setFilter. A private helper builds a purgroup filter from the operator groups the current user
 * belongs to.
 */
package kd.scm.pssc.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PsscListFilterList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Appended after super.setFilter, so filters already in the event's list stay and this one
        // is added to them.
        qFilters.add(this.getQFilter());
    }

    private QFilter getQFilter() {
        long currUserId = RequestContext.get().getCurrUserId();
        return new QFilter("handleuser", QCP.equals, currUserId);
    }

    /**
     * 采购组过滤
     */
    private QFilter getGroupFilter(long currUserId )
    {
        // Conditions: the group is enabled ("1"), its entry is not invalid ("0"), and the entry
        // operator matches the current user and the given user id.
        QFilter filter = new QFilter("entryentity.operator", QCP.equals, RequestContext.get().getCurrUserId());
        //启用
        filter.and("enable", QCP.equals,"1");
        //非禁用
        filter.and("entryentity.invalid", QCP.equals, "0");
        //筛选人员id
        filter.and("entryentity.operator", QCP.equals, currUserId);
        // Only group ids are queried from bd_operatorgroup; if no group matches, the purgroup "in"
        // filter gets an empty list.
        DynamicObjectCollection operatorgroups = QueryServiceHelper.query("bd_operatorgroup", "id", filter.toArray());
        ArrayList<Long> groupIdList = new ArrayList<>();
        for (DynamicObject operatorgroup : operatorgroups) {
            groupIdList.add( operatorgroup.getLong("id"));
        }
        return new QFilter("purgroup", QCP.in, groupIdList);
    }



}
