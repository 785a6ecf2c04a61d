// Stand-in for the host's result of a conversion: success, message and the target bills made.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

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

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** The saved target bills, loaded anew; the provider fills their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> referenceProvider,
            MainEntityType type) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(targetBillIds.toArray(), type);
        referenceProvider.accept(rows, type);
        return new ArrayList<>(java.util.Arrays.asList(rows));
    }
}
