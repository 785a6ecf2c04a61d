// Replacement for the purchase module's conversion plug-in from applications to orders: a contract order ("pssccontact" = "contact") takes the contract's supplier, quantities and prices.
package standin.service;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class ContactOrderConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        if (!"contact".equals(getOption().getVariableValue("pssccontact"))) {
            return;
        }
        JSONObject data = JSON.parseObject(getOption().getVariableValue("data"));
        for (ExtendedDataEntity entity : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName())) {
            DynamicObject order = entity.getDataEntity();
            order.set("supplier_id", Long.valueOf(getOption().getVariableValue("supplier")));
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                Map<String, Object> line = data.getJSONObject(String.valueOf(entry.get("srcbillentryid")));
                if (line != null) {
                    entry.set("qty", new BigDecimal(String.valueOf(line.get("qty"))));
                    entry.set("price", new BigDecimal(String.valueOf(line.get("price"))));
                    entry.set("conbillentryid", line.get("contractentryid"));
                }
            }
        }
    }
}
