/*
 * Runs a two-tab flow between a summary tab (reqsumapplyap) and a detail tab (sumreqapplybillap),
 * swapping the visibility of prebutton and nextbutton to match. The next operation moves to the
 * detail tab, resets the requirement org from the model's org_id and invokes sumquery, while
 * prebutton goes back to the summary tab. Clicks on the tabs themselves apply the same button
 * visibility through openDetailPage.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 需求汇总待办
 */

public class PsscReqSumToDoEditPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Tab tab = this.getControl("tabap");
        // Going forward resets sumrequireorg before invoking sumquery, so the query runs with an
        // org the user is permitted to use.
        if (StringUtils.equals("next", operateKey)) {
            this.getView().setVisible(Boolean.TRUE, "prebutton");
            this.getView().setVisible(Boolean.FALSE, "nextbutton");
            //调整明细标签和汇总标签
            tab.activeTab("sumreqapplybillap");
            long orgId = this.getView().getModel().getDataEntity(true).getLong("org_id");
            this.setDefaultRequireOrg(orgId);
            this.getView().invokeOperation("sumquery");
        } else if (StringUtils.equals("prebutton", operateKey)) {
            //去除缓存
            this.getView().getPageCache().remove("orgId");
            this.getView().setVisible(Boolean.FALSE, "prebutton");
            this.getView().setVisible(Boolean.TRUE, "nextbutton");
            //切换回汇总页签
            tab.activeTab("reqsumapplyap");
        }
    }

    /**
     * Any tab other than reqsumapplyap counts as the detail page and shows prebutton. The key of
     * the selected tab is recorded in the page cache with the value 1.
     */
    private void openDetailPage(String targetPage) {
        if (!"reqsumapplyap".equals(targetPage)) {
            this.getView().setVisible(Boolean.TRUE, "prebutton");
            this.getView().setVisible(Boolean.FALSE, "nextbutton");
        } else {
            this.getView().setVisible(Boolean.FALSE, "prebutton");
            this.getView().setVisible(Boolean.TRUE, "nextbutton");
        }
        this.getView().getPageCache().put(targetPage, "1");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //页面初始化，只显示第一个汇总页面
        this.getView().setVisible(Boolean.FALSE, "prebutton");
        this.getView().setVisible(Boolean.TRUE, "nextbutton");
        Tab tab = this.getControl("tabap");
        tab.activeTab("reqsumapplyap");
        // A new form starts on the summary tab with the requirement org seeded from the request
        // context's current org.
        this.setDefaultRequireOrg(RequestContext.get().getOrgId());
    }

    /**
     * 设置默认需求组织
     *
     * @param curOrgId
     */
    private void setDefaultRequireOrg(long curOrgId) {
        // 默认当前组织，如果无操作权限则默认有权限的第一个组织
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15",
                BizAppServiceHelp.getAppIdByAppNumber("pssc"), "pm_requirapplybill", "47150e89000000ac");
        // The current org is kept when the permitted list is empty or contains it. Otherwise a
        // single permitted org is used directly, and with several the first in platform org sort
        // order is chosen. For example, current 100 with permitted 200 and 300 goes to
        // getFirstOrgIdAfterSort. The result is set as a one-element array on the multi-basedata
        // field.
        List<Long> orgIds = result.getHasPermOrgs();
        Long orgId;
        if (orgIds.isEmpty() || orgIds.contains(curOrgId)) {
            orgId = curOrgId;
        } else {
            orgId = orgIds.size() > 1 ? getFirstOrgIdAfterSort(orgIds) : orgIds.get(0);
        }
        this.getView().getModel().setValue("sumrequireorg", new Long[]{orgId});
    }

    /**
     * Queries bos_org for only the given ids, ordered by the org service's configured sort fields
     * and limited to one key. When no sort fields are configured, the first id in list order is
     * returned instead.
     */
    private Long getFirstOrgIdAfterSort(List<Long> orgIds) {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        String orgSortFields = orgService.getOrgSortFields();
        if (StringUtils.isNotBlank(orgSortFields)) {
            List<Object> sortOrgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
                    new QFilter("id", "in", orgIds).toArray(), orgSortFields, 1);
            return (Long) sortOrgIds.get(0);
        }
        return orgIds.get(0);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        this.openDetailPage(tabKey);
    }
}
