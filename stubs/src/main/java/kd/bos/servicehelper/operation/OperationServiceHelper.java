// Stand-in for the host's operation service: runs an operation by the type its entity's metadata declares for the key (save; submit A to B, unsubmit B to A, audit B to C, unaudit C to B and delete of A with their status checks, audit and unaudit writing back to source bills, a delete taking back the quantities its save wrote to them; bizclose and bizunclose setting closestatus B and A; refresh, close, push and donothing change no data); an undeclared key fails.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Metadata;
import standin.Store;
import standin.WriteBack;

public class OperationServiceHelper {
    /** The type the entity declares for the operation; an unknown operation fails. */
    public static String typeOf(String entity, String operateKey) {
        String type = Metadata.get(entity).operations.get(operateKey);
        if (type == null) {
            throw new KDBizException("未找到操作：" + operateKey + "（" + entity + "）。");
        }
        return type;
    }

    /** The operation on the stored bills with these keys. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entity, BusinessDataServiceHelper.load(pks, Metadata.type(entity)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] rows,
            OperateOption option) {
        String type = typeOf(entity, operateKey);
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject row : rows) {
            String billNo = row.getString("billno");
            result.getBillNos().put(row.getPkValue(), billNo != null ? billNo : row.getString("number"));
            String status = row.getString("billstatus");
            if ("submit".equals(type) && status != null && !status.isEmpty() && !"A".equals(status)) {
                result.addError(row.getPkValue(), "单据不是暂存状态，不能提交。");
            } else if ("audit".equals(type) && !"B".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已提交状态，不能审核。");
            } else if ("unaudit".equals(type) && !"C".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已审核状态，不能反审核。");
            } else if ("unsubmit".equals(type) && !"B".equals(status)) {
                result.addError(row.getPkValue(), "单据不是已提交状态，不能撤销。");
            } else if ("delete".equals(type) && status != null && !status.isEmpty() && !"A".equals(status)) {
                result.addError(row.getPkValue(), "单据不是暂存状态，不能删除。");
            } else {
                done.add(row);
            }
        }
        String status = "submit".equals(type) || "unaudit".equals(type) || "bizclose".equals(type) ? "B"
                : "audit".equals(type) ? "C" : "unsubmit".equals(type) || "bizunclose".equals(type) ? "A" : null;
        if (status != null || "save".equals(type)) {
            done.forEach(row -> {
                if (status != null) {
                    row.set(type.startsWith("biz") ? "closestatus" : "billstatus", status);
                }
            });
            SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        }
        if ("delete".equals(type)) {
            WriteBack.quantities(done.toArray(new DynamicObject[0]), false);
            done.forEach(row -> Store.delete(entity, row.getPkValue()));
        }
        if (!done.isEmpty() && ("audit".equals(type) || "unaudit".equals(type))) {
            WriteBack.run(type, done.toArray(new DynamicObject[0]));
        }
        done.forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
        return result;
    }
}
