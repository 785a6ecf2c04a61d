/*
 * Limits the change-record list to records whose entryid is among the ids the view was opened with
 * under the "entryId" key.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.Set;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 功能描述： 变更记录插件
 */
public class PsscReqApplyReplaceLogEditPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        Set<Long> entryid = PsscCommonUtils.getHandleIdsFromView(getView(), "entryId");
        if (entryid != null) {
        	billlistap.setFilter(new QFilter("entryid", "in", entryid));
        }else {
        	// With no id set, the constant-false condition 1 != 1 matches nothing, so the list
        	// opens empty instead of showing every record.
        	billlistap.setFilter(new QFilter("1", "!=", 1));
        }
    }
}
