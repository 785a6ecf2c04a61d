package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PsscOffCatalogReqApplyBillEdit extends AbstractFormPlugin {


    private final static String BILLTYPE = "billtype";
    private final static String BIZTYPE = "biztype";

    @Override
    public void afterCreateNewData(final EventObject e) {
        // 获取传参
        Object billtype = this.getView().getFormShowParameter().getCustomParam(BILLTYPE);
        // Bill type and business type are locked only when the caller passed a bill type.
        if (!ObjectUtils.isEmpty(billtype)) {
            this.getModel().setValue(BILLTYPE, billtype);
            // 单据类型和业务类型不可编辑
            this.getView().setEnable(false, BILLTYPE, BIZTYPE);
        }
    }


}
