// Stand-in for the host's result of a conversion: success, message, the targets saved and those kept unsaved in pages.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    /** Targets built but not saved, as the host keeps them in page caches for the user to save. */
    private final List<DynamicObject> cachedTargets = new ArrayList<>();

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

    public List<DynamicObject> getCachedTargets() {
        return cachedTargets;
    }

    /** One page id per unsaved target. */
    public List<String> getCachePageIds() {
        List<String> pageIds = new ArrayList<>();
        cachedTargets.forEach(target -> pageIds.add("botpcache" + target.getPkValue()));
        return pageIds;
    }

    /** The targets: the saved ones loaded anew, then the unsaved ones; the provider fills their referenced data. */
    public List<DynamicObject> loadTargetDataObjects(BiFunction<Object[], DynamicObjectType, ?> referenceProvider,
            MainEntityType type) {
        List<DynamicObject> rows = new ArrayList<>(
                java.util.Arrays.asList(BusinessDataServiceHelper.load(targetBillIds.toArray(), type)));
        rows.addAll(cachedTargets);
        referenceProvider.apply(rows.toArray(), type);
        return rows;
    }
}
