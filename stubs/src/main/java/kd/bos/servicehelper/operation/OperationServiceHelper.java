// Stand-in for the host's operation service: save, submit (billstatus B) and audit (C) on the store; other keys succeed and change nothing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows,
            OperateOption option) {
        String status = "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : null;
        if (status != null || "save".equals(operateKey)) {
            for (DynamicObject row : rows) {
                if (status != null) {
                    row.set("billstatus", status);
                }
            }
            SaveServiceHelper.save(rows);
        }
        return new OperationResult();
    }
}
