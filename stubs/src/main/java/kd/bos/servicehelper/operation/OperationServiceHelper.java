// Stand-in for the host's operation service: save; submit (A to B), unsubmit (B to A), audit (B to C), unaudit (C to B) and delete (of A) with the status checks, audit and unaudit writing back to source bills; other keys succeed and change nothing.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Metadata;
import standin.Store;
import standin.WriteBack;

public class OperationServiceHelper {
    /** The operation on the stored bills with these keys. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entity, BusinessDataServiceHelper.load(pks, Metadata.type(entity)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject row : rows) {
            String billNo = row.getString("billno");
            result.getBillNos().put(row.getPkValue(), billNo != null ? billNo : row.getString("number"));
            String status = row.getString("billstatus");
            if ("submit".equals(operateKey) && status != null && !status.isEmpty() && !"A".equals(status)) {
                result.addError(row.getPkValue(), "单据不是暂存状态，不能提交。");
            } else if ("audit".equals(operateKey) && !"B".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已提交状态，不能审核。");
            } else if ("unaudit".equals(operateKey) && !"C".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已审核状态，不能反审核。");
            } else if ("unsubmit".equals(operateKey) && !"B".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已提交状态，不能撤销。");
            } else if ("delete".equals(operateKey) && status != null && !status.isEmpty() && !"A".equals(status)) {
                result.addError(row.getPkValue(), "单据不是暂存状态，不能删除。");
            } else {
                done.add(row);
            }
        }
        String status = "submit".equals(operateKey) || "unaudit".equals(operateKey) ? "B"
                : "audit".equals(operateKey) ? "C" : "unsubmit".equals(operateKey) ? "A" : null;
        if (status != null || "save".equals(operateKey)) {
            done.forEach(row -> {
                if (status != null) {
                    row.set("billstatus", status);
                }
            });
            SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        }
        if ("delete".equals(operateKey)) {
            WriteBack.quantities(done.toArray(new DynamicObject[0]), false);
            done.forEach(row -> Store.delete(entity, row.getPkValue()));
        }
        if (!done.isEmpty() && ("audit".equals(operateKey) || "unaudit".equals(operateKey))) {
            WriteBack.run(operateKey, done.toArray(new DynamicObject[0]));
        }
        done.forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
        return result;
    }
}
