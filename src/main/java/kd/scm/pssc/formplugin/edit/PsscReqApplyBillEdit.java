/*
 * Form plugin for the requirement application bill's edit page. The optional custom parameter
 * billTypeForm ties the hooks together: preOpenForm uses it for the caption, beforeF7Select uses
 * it to filter bill types, and after a successful resubmit it is passed on to the newly opened
 * bill. beforeBindData shows or hides the qinvacc field and the labelap notice. The notice depends
 * on the default joint channel, an application parameter and whether the form is in add-new
 * status. Resubmit converts the current bill into a new pm_requirapplybill through BOTP and opens
 * the result.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.pssc.business.helper.AppParameterHelper;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.business.helper.ReqTimeSettingHelper;
import kd.scm.pssc.business.pojo.BillTypeOrgPair;
import kd.scm.pssc.business.pojo.ReturnResultInfo;
import kd.scm.pssc.business.pojo.TimeSettingBillTypeInfo;
import kd.scm.pssc.business.pojo.TimeSettingParam;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求申请单编辑界面插件类
 */
public class PsscReqApplyBillEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        // The cast holds only if the caller passed a String. When the key is absent the value is
        // null, and the helper decides the name from that.
        String billTypeForm = (String) customParams.get("billTypeForm");
        String reqBillName = ReqApplyBillHelper.getReqBillName(billTypeForm);
        // A blank name leaves the form's default caption unchanged.
        if (StringUtils.isNotBlank(reqBillName)) {
            // 根据传入的单据来源来显示标题
            e.getFormShowParameter().setCaption(reqBillName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit billType = this.getView().getControl("billtype");
        // Without this registration, beforeF7Select would never fire for the billtype field.
        billType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取默认对接渠道数据
        DynamicObject defaultJointChannelData = SystemJointChannelHelper.getDefaultJointChannelData();
        // qinvacc stays visible only when the default joint channel data includes the "self"
        // channel.
        boolean hasSelfChannel = MultiChannelDispatchHelper.hasDefaultJointChannel(defaultJointChannelData, "self");
        if (!hasSelfChannel) {
            // 默认对接渠道中没有"self"渠道时，隐藏 qinvacc
            this.getView().setVisible(Boolean.FALSE, "qinvacc");
        }
        // The notice is shown only when report control is on and the form is adding a new bill.
        // Every other path falls through to the final hide, so the label is never left visible by
        // accident.
        if (AppParameterHelper.isReportControl()) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status == OperationStatus.ADDNEW) { //新增状态时显示需求计划提示信息
                this.getView().setVisible(Boolean.TRUE, "labelap");
                Label labelap = this.getControl("labelap");
                Long orgId = this.getModel().getDataEntity().getLong("org_id");
                Long billType = this.getModel().getDataEntity().getLong("billtype_id");
                // The notice lookup is keyed by the requirement application entity plus a single
                // bill type and organisation pair read from the new data.
                TimeSettingParam param = new TimeSettingParam("pm_requirapplybill", 0L);
                param.getBillTypeOrgInfoSet().add(new BillTypeOrgPair(billType, orgId));
                Map<BillTypeOrgPair, TimeSettingBillTypeInfo> noticeInfoMap = ReqTimeSettingHelper.matchNoticeInfo(param);
                String message = ReqTimeSettingHelper.getNoticeByBillTypeAndOrgId(noticeInfoMap, billType, orgId);
                // If no time-setting notice matches the pair, a localized default instruction is
                // shown instead.
                if (StringUtils.isBlank(message)) {
                    labelap.setText(ResManager.loadKDString("请按公司管理要求，填写需求计划内容。", "PsscReqApplyBillEdit_0", "scm-pssc-formplugin", new Object[0]));
                } else {
                    labelap.setText(message);
                }
                // Returning here keeps the final setVisible(false) from hiding the label that was
                // just filled.
                return;
            }
        }
        this.getView().setVisible(Boolean.FALSE, "labelap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取来源单据类型
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String entityId = formShowParameter.getCustomParam("billTypeForm");
        // Forms opened without billTypeForm derive the bill type entity from the bill type already
        // on the data.
        if (StringUtils.isBlank(entityId)) {
            // 来源单据不存在，按申请单据类型获取
            long billTypeId = getModel().getDataEntity(true).getLong("billtype_id");
            entityId = ReqApplyBillHelper.getReqBillTypeEntity(billTypeId);
        }
        List<QFilter> customQFilters = e.getCustomQFilters();
        // The event's own filter list is handed to the helper, so any conditions it adds restrict
        // the F7 selection list.
        ReqApplyBillHelper.addBillTypeFilter(entityId, customQFilters);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        switch (operateKey) {
            //重新提交成功后，生成新的需求申请单并打开
            case "resubmit":
                OperationResult operationResult = arg.getOperationResult();
                // A failed resubmit does nothing further, so no new bill is generated.
                if (operationResult.isSuccess()) {
                    Object id = this.getModel().getDataEntity(true).get("id");
                    Map<String, String> param = new HashMap<>(1);
                    param.put("resubmit", "1");
                    // The current bill is both source and target type, and the "save" operation is
                    // used. The resubmit=1 flag is sent along to the conversion.
                    ReturnResultInfo resultInfo = BotpHepler.botpGenerateTargetBillByBillId(id, "pm_requirapplybill", "pm_requirapplybill", "save", param);
                    Map<String, Object> customParams = new HashMap<>(1);
                    // Carrying billTypeForm forward gives the new bill the same caption and
                    // bill-type filtering as this one.
                    String billTypeForm = this.getView().getFormShowParameter().getCustomParam("billTypeForm");
                    customParams.put("billTypeForm", billTypeForm);
                    BotpHepler.showFormByOpResult(resultInfo, this.getView(), "pm_requirapplybill", customParams);
                }
                break;
            default:
                break;
        }
    }

}
