/*
 * Handles the "setdefault" list operation for summary schemes. It loads every pm_reqsumscheme
 * record flagged isdefault, clears their flag and sets the flag on the single selected scheme. The
 * old and new defaults are saved in one call, then the list refreshes. The work runs in
 * beforeDoOperation and does not cancel the operation itself.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购申请汇总设置列表插件
 *
 */
public class ReqSumSchemeListPlugin extends AbstractBillPlugIn {

    /**
     * 设置默认方案的操作标识
     */
    private static final String BTN_DEFAULT = "setdefault";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Every operation with no selected rows returns here, before the operation key is checked.
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
            return;
        }
        if (BTN_DEFAULT.equals(operateKey)) {
            setDefaultTpl(args);
        }
    }

    /**
     * 设置默认汇总方案模板
     * @param args BeforeDoOperationEventArgs
     */
    private void setDefaultTpl(BeforeDoOperationEventArgs args) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_reqsumscheme");
        QFilter isDefaultFilter = new QFilter("isdefault", "=", "1");
        // Returns all records currently flagged default, keyed by primary key, read through the
        // cache.
        Map<Object, DynamicObject> defaultSumschemesFromDB = BusinessDataServiceHelper.loadFromCache(dataEntityType, new QFilter[]{isDefaultFilter});
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();

        // Exactly one selected row is required; zero is already filtered out above, so this
        // rejects multi-row selections.
        if (listSelectedData.getPrimaryKeyValues().length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条数据。", "ReqSumSchemeListPlugin_0", "scm-pssc-formplugin", new Object[]{}));
            return;
        }

        Object selectPkId = listSelectedData.get(0).getPrimaryKeyValue();
        List<DynamicObject> saveSchemeList = new ArrayList<>(10);

        if (defaultSumschemesFromDB != null && defaultSumschemesFromDB.size() > 0) {
            for (Map.Entry<Object, DynamicObject> defSchemeEntryFromDB : defaultSumschemesFromDB.entrySet()) {
                Long oldSchemeId = (Long) defSchemeEntryFromDB.getKey();
                DynamicObject oldDefaultScheme = defSchemeEntryFromDB.getValue();
                // If the selection is already a default scheme, the method returns before saving,
                // so flags cleared on earlier entries are never persisted.
                if (selectPkId.equals(oldSchemeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行已为默认汇总方案。", "ReqSumSchemeListPlugin_1", "scm-pssc-formplugin", new Object[]{}));
                    return;
                }

                oldDefaultScheme.set("isdefault", Boolean.FALSE);
                saveSchemeList.add(oldDefaultScheme);
            }
        }

        // The selected scheme is loaded by its pk and flagged default. It is saved together with
        // the cleared old defaults, so the flag moves in a single save.
        DynamicObject newDefaultScheme = BusinessDataServiceHelper.loadSingle(selectPkId, dataEntityType);
        newDefaultScheme.set("isdefault", Boolean.TRUE);
        saveSchemeList.add(newDefaultScheme);

        if(!saveSchemeList.isEmpty()){
            SaveServiceHelper.save(saveSchemeList.toArray(new DynamicObject[0]));
        }

        // Refreshes the list so the changed isdefault values are shown.
        this.getView().invokeOperation("refresh");

    }
}
