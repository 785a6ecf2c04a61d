/*
 * Shows a bill's handling log in a slide-out panel. Before data binding, the client is told to use
 * "pssc_log" as a right-side slide form with fixed styling. The "logquery" operation looks up
 * "pssc_handlelog" rows for the current bill. If there are none it shows a tip, and otherwise it
 * asks the client to open the slide with the bill's primary key. The slide setup must run first so
 * that the later "showSlideBill" action has its form configured.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PsscViewLogEdit extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        setSlideBill(proxy);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey){
            case "logquery":
                IFormView view = getView();
                // The primary key is turned into a string for the slide parameter and parsed back
                // to Long for the filter, so it must be numeric.
                String billId = String.valueOf(view.getModel().getDataEntity().getPkValue());
                QFilter filter = new QFilter("billid", "=", Long.valueOf(billId));
                // The rows are sorted newest first but are only used here to check whether any
                // exist. The slide form receives just the bill id.
                DynamicObjectCollection cols = QueryServiceHelper.query("pssc_handlelog", "remark,detail,handledate",
                        filter.toArray(), "handledate desc");
                // With no log rows the method returns early, so no slide action is queued.
                if (cols.size() == 0){
                    getView().showTipNotification(ResManager.loadKDString("暂无操作记录。",
                            "PsscViewLogList_1", "scm-pssc-formplugin",new Object[0]));
                    return;
                }
                IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                Map<String,Object> actionParam = new HashMap<>(8);
                actionParam.put("formId", "pssc_log");
                Map<String,Object> params = new HashMap<>();
                params.put("pkId", billId);
                actionParam.put("params", params);
                proxy.addAction("showSlideBill",actionParam);
                break;
            default:
                break;
        }
    }

    private void setSlideBill(IClientViewProxy proxy){
        Map<String,Object> map = new HashMap<>(1);
        map.put("direction", "right");
        map.put("formId", "pssc_log");
        map.put("visualStyle", "newDesign");
        Map<String,Object> offset = new HashMap<>();
        // The top offset of 82 matches the 82px subtracted in the height calc, so the panel fills
        // the space below that offset.
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);

        Map<String,Object> style = new HashMap<>();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");
        map.put("style", style);
        proxy.addAction("setSlideBillFormId", map);
    }
}
