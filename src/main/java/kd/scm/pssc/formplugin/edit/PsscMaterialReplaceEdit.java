package kd.scm.pssc.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.constant.BillAssistConstant;

/**
 * 物料替换
 */
public class PsscMaterialReplaceEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit material = this.<BasedataEdit>getControl("material_new");
        if (material != null) {
            material.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Stops the grid from adding a new row automatically when a row's data is set by number.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        switch (name) {
            case "material_new":
                // 物料按照基准公共类筛选物料
                listShowParameter.setCustomParam("groupStandard", BillAssistConstant.MATERIAL_STANDARD_ID);
                // 行类型过滤
                DynamicObject lineTypeValue = (DynamicObject)this.getModel().getValue("linetype", e.getRow());
                // With no line type on the row the material list is filtered only by the standard
                // group.
                if (null != lineTypeValue) {
                    DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeValue.getPkValue(), "bd_linetype");
                    QFilter[] qFilterByLineType = this.getQFilterByLineType(lineType);
                    if (qFilterByLineType != null && qFilterByLineType.length > 0) {
                        // Only the first filter is used; its value is the service attribute id, or
                        // 1 when the attribute belongs to another entity.
                        QFilter qFilter = qFilterByLineType[0];
                        // id in (select fid from t_bd_mtsserviceattribute where fbasedataid = 过滤值 )
                        QFilter serviceAttrFilter = QFilter.sqlExpress("id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + qFilter.getValue() + " ) ");
                        listShowParameter.getListFilterParameter().getQFilters()
                                .add(serviceAttrFilter);
                    }
                }
                break;
        }
    }

    /**
     * 获取行类型服务属性过滤
     */
    private QFilter[] getQFilterByLineType(DynamicObject lineType) {
        // Returns null for a null line type and an empty array when the line type has no service
        // attribute.
        QFilter[] resultQf = null;
        if (lineType != null) {
            List<QFilter> arQFilter = new ArrayList<QFilter>();
            if (lineType.getDynamicObject("serviceattribute") != null) {
                DynamicObject serviceattribute = lineType.getDynamicObject("serviceattribute");
                if("bd_material".equals(serviceattribute.getDynamicObject("entity").getString("number"))) {
                    Long serviceAttributeId = (Long) lineType.getDynamicObject("serviceattribute").getPkValue();
                    arQFilter.add(new QFilter("serviceattribute.fbasedataid_id", "in", serviceAttributeId));
                } else {
                    // Placeholder filter for service attributes that are not on bd_material.
                    arQFilter.add(new QFilter("1", "=", 1));
                }
            }

            resultQf = arQFilter.toArray(new QFilter[arQFilter.size()]);
            return resultQf;
        }
        return null;
    }
}
