// Stand-in for the host's result of an operation: success, the bills done, the messages about the bills refused.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The bill numbers of the bills the operation was run on, by primary key. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** A bill refused with a message; the operation then fails. */
    public void addError(Object pk, String text) {
        success = false;
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public String getMessage() {
                return text;
            }
        });
    }
}
