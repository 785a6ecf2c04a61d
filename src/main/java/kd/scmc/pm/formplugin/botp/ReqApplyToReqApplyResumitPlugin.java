/*
 * Limits which requirement-application entries a conversion may take, depending on whether the
 * resubmit option variable is present.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

public class ReqApplyToReqApplyResumitPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<QFilter> custQFilters = e.getCustQFilters();
        boolean resubmit = this.getOption().containsVariable("resubmit");
        // With resubmit, only entries with audit option 2 on bills with close status A qualify;
        // otherwise entries with audit option 2 are excluded. Either way the condition goes in as
        // a QFilter and as an expression string, with a matching message.
        if (resubmit) {
            // 关闭状态为正常，分录审批意见为驳回的数据可重新提交
            QFilter qFilter = new QFilter("billentry.auditoption", "=", "2");
            qFilter.and("closestatus", "=", "A");

            custQFilters.add(qFilter);
            e.setCustFilterExpression(qFilter.toCurrentString());
            e.setCustFilterDesc(ResManager.loadKDString("允许将单关闭状态为正常，分录审批意见为驳回，行终止状态为正常的数据进行重新提交。",
                "ReqApplyToReqApplyResumitPlugin_0", "scm-pssc-formplugin", new Object[0]));
        } else {
            // 分录审批意见不为驳回的数据可下推
            QFilter qFilter = new QFilter("billentry.auditoption", "!=", "2");

            custQFilters.add(qFilter);
            e.setCustFilterExpression(qFilter.toCurrentString());
            e.setCustFilterDesc(ResManager.loadKDString("允许将分录审批意见为同意或者为空的数据进行下推操作。",
                "ReqApplyToReqApplyResumitPlugin_1", "scm-pssc-formplugin", new Object[0]));
        }
    }
}
