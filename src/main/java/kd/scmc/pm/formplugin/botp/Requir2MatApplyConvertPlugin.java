/*
 * After a conversion builds material-apply bills, fills in the header fields of each generated
 * bill. Each bill must have a bizorg. A missing settlement org is taken from the company of org.
 * The settlement currency is that company's base currency, and the default supply owner is derived
 * from bizorg. The work runs in two passes: the first writes raw ids onto each bill and gathers
 * them into sets, and the second loads the referenced objects from cache with one call per entity
 * type and sets the references.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public class Requir2MatApplyConvertPlugin extends AbstractConvertPlugIn{
    private static final Log logger = LogFactory.getLog(Requir2MatApplyConvertPlugin.class);
    public static final String SETTLECURRENCY = "settlecurrency";
    public static final String SETTLECURRENCY_ID = "settlecurrency_id";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Looking up by the target main type name returns the header entities of every generated
        // bill.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        // The sets remove duplicate ids, so bills that share an org, currency or owner cause a
        // single load of that object in the second pass.
        Set<Object> orgIds = new HashSet<>(entitys.length);
        Set<Object> settleCurrencyIds = new HashSet<>(entitys.length);
        Set<Object> ownerIds = new HashSet<>(entitys.length);

        for(int i = 0; i < entitys.length; ++i) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = (DynamicObject)bill.get("org");
            DynamicObject bizorg = (DynamicObject)bill.get("bizorg");
            // A single bill without bizorg aborts the whole conversion, because the exception
            // leaves the loop before later bills are processed.
            if (null == bizorg) {
                throw new KDBizException(ResManager.loadKDString("【领料申请单】【库存组织】取值失败：请检查源单【采购组织】是否有值或【采购组织】委托库存收货是否有值。", "Requir2MatApplyConvertPlugin_0", "scm-pssc-formplugin", new Object[0]));
            }

            // A settleorg already carried over from the source is kept; only an empty one is
            // derived, and only when org is present.
            if (bill.get("settleorg") == null && org != null) {
                // 根据org获取结算组织
                Map<String, Object> map = OrgHelper.getCompanyByOrg((Long)org.getPkValue(), Boolean.FALSE, Boolean.TRUE);
                Object settleOrgId = null;
                if (map != null) {
                    settleOrgId = map.get("id");
                }

                // A null company id is not gathered, but it is still written at the next step,
                // which leaves settleorg_id empty.
                if (settleOrgId != null) {
                    orgIds.add(settleOrgId);
                }

                bill.set("settleorg_id", settleOrgId);
            }

            // Both helpers write ids onto the bill and add them to the sets, so they must run
            // before the loading pass below.
            this.initCurrency(bill, settleCurrencyIds);
            this.setDefaultOwner(bill, ownerIds);
        }

        // The second pass runs when any settle org, currency or owner id was gathered, and loads
        // their objects onto the bills.
        if (orgIds.size() > 0 || settleCurrencyIds.size() > 0 || ownerIds.size() > 0) {
            // When only one of the sets is filled, the other loads still run with empty id arrays.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(new Object[0]), "bos_org");
            Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(settleCurrencyIds.toArray(new Object[0]), "bd_currency");
            Map<Object, DynamicObject> ownerMap = BusinessDataServiceHelper.loadFromCache(ownerIds.toArray(new Object[0]), "bos_org");

            for(int j = 0; j < entitys.length; ++j) {
                ExtendedDataEntity entity = entitys[j];
                DynamicObject bill = entity.getDataEntity();
                Object settleorg = bill.get("settleorg");
                Object settleorgId = bill.get("settleorg_id");
                // For example, a bill whose first pass set settleorg_id to 100 and left settleorg
                // null gets the bos_org object loaded for 100.
                if (settleorg == null && settleorgId != null) {
                    // The loaded org object fills the settleorg reference for the raw id collected in
                    // the first pass.
                    bill.set("settleorg", orgMap.get(settleorgId));
                }

                Object settleCurrencyId = bill.get("settlecurrency_id");
                // When no object was loaded for the id, settlecurrency is left as the first pass
                // set it.
                DynamicObject settleCurrency = currencyMap.get(settleCurrencyId);
                if (settleCurrency != null) {
                    bill.set("settlecurrency", settleCurrency);
                }

                Object ownerId = bill.get("supplyowner_id");
                // getOwnerDefValue may have written 0 as the fallback id; whatever id has no
                // loaded object leaves supplyowner unchanged.
                DynamicObject owner = ownerMap.get(ownerId);
                if (owner != null) {
                    bill.set("supplyowner", owner);
                }
            }
        }

    }

    /**
     * The owner is derived from bizorg, not from org. Because getOwnerDefValue returns 0 rather
     * than null when it finds nothing, 0 is usually what gets written and gathered.
     */
    private void setDefaultOwner(DynamicObject bill, Set<Object> ownerIds) {
        DynamicObject bizOrg = (DynamicObject)bill.get("bizorg");
        if (null != bizOrg) {
            Long bizOrgId = (Long)bizOrg.getPkValue();
            Object defaultOwner = getOwnerDefValue(bizOrgId);
            if (defaultOwner != null) {
                bill.set("supplyowner_id", defaultOwner);
                ownerIds.add(defaultOwner);
            }
        }

    }

    /**
     * With no org, or no accounting info for org's company, settlecurrency is cleared. Otherwise
     * only the base currency id is set here, and the second pass loads the currency object for it.
     */
    private void initCurrency(DynamicObject bill, Set<Object> currencyIds) {
        DynamicObject org = (DynamicObject)bill.get("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }

        if (orgId == null) {
            bill.set("settlecurrency", null);
        } else {
            Map<String, Long> map = getCurrencyAndExRateTable(orgId);
            if (map == null) {
                bill.set("settlecurrency", null);
            } else {
                currencyIds.add(map.get("baseCurrencyID"));
                bill.set("settlecurrency_id", map.get("baseCurrencyID"));
            }
        }

    }

    /**
     * orgId must not be null, since comparing it with 0L unboxes it. The method returns null for
     * 0, for an org with no company, and for empty accounting info; otherwise it returns the
     * accounting info of the company.
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId != 0L) {
            Map<String, Object> mapOrg = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (mapOrg != null && mapOrg.get("id") != null) {
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
                if (map != null && map.size() != 0) {
                    return map;
                }
            }
        }

        return null;
    }

    /**
     * Collects the orgs that getFromOrgs links to orgId between the inventory view and the
     * accounting view. Order is kept and repeated ids are skipped, so 7, 9, 7 gives 7, 9. A null
     * orgId gives an empty list.
     */
    public static ArrayList<Object> getOwners(Long orgId) {
        ArrayList<Object> array = new ArrayList();
        if (orgId == null) {
            return array;
        } else {
            List<Long> ownerOrgs = OrgUnitServiceHelper.getFromOrgs(OrgViewTypeEnum.IS_INVENTORY.getViewType(), orgId, OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
            if (ownerOrgs != null && ownerOrgs.size() > 0) {
                for(int i = 0; i < ownerOrgs.size(); ++i) {
                    Long ownerOrgId = ownerOrgs.get(i);
                    if (!array.contains(ownerOrgId)) {
                        array.add(ownerOrgs.get(i));
                    }
                }
            }

            return array;
        }
    }

    /**
     * Returns 0 rather than null for a missing org id.
     */
    public static Object getOwnerDefValue(Long toOrgId) {
        if (toOrgId == null || toOrgId.equals(0L)) {
            return 0L;
        }

        Object defOwnerId = null;
        ArrayList<Object> orgIds = getOwners(toOrgId);
        Map map;
        // With no linked owner, the fallback is the org's company id, or 0 when no company is
        // found.
        if (orgIds.isEmpty()) {
            map = OrgUnitServiceHelper.getCompanyByOrg(toOrgId, Boolean.FALSE, Boolean.TRUE);
            defOwnerId = map != null && !map.isEmpty() ? map.get("id") : 0L;
        } else {
            // With linked owners, the first one wins; for example, 101 and 205 give 101.
            defOwnerId = orgIds.get(0);
        }

        return defOwnerId;
    }
}
