/*
 * Customizes conversion of requirement applications into requirement applications, covering plain
 * pushes and summary runs driven by option variables. beforeBuildGroupMode regroups entries by the
 * summaryschema variable, and beforeBuildRowCondition blocks conversion unless the rule merges the
 * source entry id with Max. For summary runs carrying entryresult, afterConvert overwrites org,
 * quantities and request dates from that JSON. It then fills business org, department and bill
 * type on every target bill. Finally it hands the bills to ReqApplyBillHelper's summary or default
 * logic calculation.
 */
package kd.scmc.pm.formplugin.botp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 需求申请的转化、汇总插件
 */
public class ReqApplyToReqApplyConvertPlugin extends AbstractConvertPlugIn {

    private final static String QTY = "qty";
    private final static String BASEQTY = "baseqty";
    private final static String AUXQTY = "auxqty";
    private final static String SRCBILLENTRYID = "srcbillentryid";
    private final static String BILLENTRY = "billentry";
    private static final Log logger = LogFactory.getLog(ReqApplyToReqApplyConvertPlugin.class);

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        // Grouping changes only when summaryschema holds a non-blank value. All heads then share
        // one group key "@all", entries group by the given key, and sub-entries are not grouped.
        boolean containsVariable = this.getOption().containsVariable("summaryschema");
        if (containsVariable) {
            String groupBy = this.getOption().getVariableValue("summaryschema");
            if (StringUtils.isNotBlank(groupBy)) {
                e.setHeadGroupKey("@all");
                e.setEntryGroupKey(groupBy);
                e.setSubEntryGroupKey("");
            }
        }
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // Only the first field map targeting srcbillentryid is checked before the loop stops; if
        // none targets it, conversion is not restricted. With Max, a merged entry still carries
        // one of its source entry ids, which setQty uses as its lookup key.
        List<FieldMapItem> fieldMaps = this.getRule().getFieldMapPolicy().getFieldMaps();
        for (FieldMapItem fieldMapItem : fieldMaps) {
            String targetFieldKey = fieldMapItem.getTargetFieldKey();
            if (!SRCBILLENTRYID.equals(targetFieldKey)) {
                continue;
            }
            FieldSumType fieldSumType = fieldMapItem.getFieldSumType();
            if (!FieldSumType.Max.equals(fieldSumType)) {
                // 来源单据行ID的合并方式不是最大时，不允许下推
                e.setCustFilterExpression("false");
                e.setCustFilterDesc(ResManager.loadKDString("需求申请汇总用到的【需求申请单_需求申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
                    "ReqApplyToReqApplyConvertPlugin_0", "scm-pssc-formplugin", new Object[0]));
            }
            break;
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The entryresult variable marks a summary run; its JSON maps each source entry id, as a
        // string, to baseqty, auxqty and reqdate. The org variable must then hold a numeric org
        // id, since it is parsed with Long.valueOf and set on every target bill.
        boolean containsVariable = this.getOption().containsVariable("entryresult");
        if (containsVariable) {
            String mapStr = this.getOption().getVariableValue("entryresult");
            String orgId = this.getOption().getVariableValue("org");
            Map<String, Map<String, Object>> paramData =
                SerializationUtils.fromJsonString(mapStr, Map.class);

            ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
            ExtendedDataEntity[] entityList =
                entitySet.FindByEntityKey(getTgtMainType().toString());
            DynamicObject orgDyn =
                BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");
            for (ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                bill.set("org", orgDyn);
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection(BILLENTRY);
                for (DynamicObject entry : entryList) {
                    if (paramData != null && !paramData.isEmpty()) {
                        setQty(entry, paramData);
                    }
                    // Every summary entry gets class type 1 and a cleared business org, whether or
                    // not its quantities were found.
                    entry.set("classtype", "1");
                    entry.set("entrybizorg", null);
                }
            }
        }
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(getTgtMainType().toString());
        List<DynamicObject> reqApplyBillList = new ArrayList<>(16);

        // sumdept and multiBill are checked only for presence. sumdept overrides every bill's
        // department when it names a loadable admin org, and either multiBill or a summary run
        // sets bill type 3.
        boolean containsSumDept = this.getOption().containsVariable("sumdept");
        boolean multiBill = this.getOption().containsVariable("multiBill");
        DynamicObject sumDeptOrg = null;
        if (containsSumDept) {
            String sumDept = this.getOption().getVariableValue("sumdept");
            if (StringUtils.isNotBlank(sumDept)) {
                sumDeptOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(sumDept),
                    "bos_adminorg");
            }
        }

        Set<Long> deptIds = new HashSet<>(entityList.length);
        for (ExtendedDataEntity entity : entityList) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject bizOrg = bill.getDynamicObject("bizorg");
            // A missing business org is derived from the bill's org through OrgHelper, so this
            // runs after the summary step has set org.
            if (bizOrg == null && org != null) {
                DynamicObject fromOrg = OrgHelper.getOrgForFormDefObjValue((Long)org.getPkValue(), "", "02", "toorg");
                bill.set("bizorg", fromOrg);
            }

            if (sumDeptOrg != null) {
                bill.set("dept", sumDeptOrg);
            }

            if (multiBill || containsVariable) {
                bill.set("type", "3");
            }

            // Bills still without a department take their business user's main org. Only the id is
            // set here and collected, so setDeptInfo can load all such departments in one cache
            // read.
            DynamicObject dept = bill.getDynamicObject("dept");
            if (dept == null) {
                DynamicObject bizUser = bill.getDynamicObject("bizuser");
                if (bizUser != null) {
                    long userId = (Long)bizUser.getPkValue();
                    Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                    deptIds.add(deptId);
                    bill.set("dept_id", deptId);
                }
            }

            reqApplyBillList.add(entity.getDataEntity());
        }
        setDeptInfo(deptIds, entityList);
        // 汇总生单与普通生单分别计算单据逻辑字段
        if (containsVariable) {
            ReqApplyBillHelper.calSumReqApplyLogical(reqApplyBillList);
        } else {
            ReqApplyBillHelper.calDefaultReqApplyLogical(reqApplyBillList);
        }
    }

    /**
     * Fills dept only on bills whose dept is still null but whose dept_id was set, using the admin
     * org loaded for that id. An empty id set skips the load.
     */
    private void setDeptInfo(Set<Long> deptIds, ExtendedDataEntity[] entityList) {
        if (deptIds.size() > 0) {
            Map<Object, DynamicObject> adminOrgMap =
                BusinessDataServiceHelper.loadFromCache(deptIds.toArray(new Object[0]),
                    "bos_adminorg");
            for (ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                Object dept = bill.get("dept");
                Object deptId = bill.get("dept_id");
                if (dept == null && deptId != null) {
                    DynamicObject deptInfo = adminOrgMap.get(deptId);
                    bill.set("dept", deptInfo);
                }
            }
        }
    }

    private void setQty(DynamicObject row, Map<String, Map<String, Object>> paramMap) {
        // The source entry id as a string is the key into the summary map, e.g. 123 becomes "123".
        // Entries without a match keep their converted values.
        String paramMapKeyStr = String.valueOf(row.get(SRCBILLENTRYID));
        Map mapQty = paramMap.get(paramMapKeyStr);
        if (mapQty != null && !mapQty.isEmpty()) {
            row.set(BASEQTY, mapQty.get(BASEQTY));
            row.set(AUXQTY, mapQty.get(AUXQTY));
            // A missing or empty reqdate clears the request date. An unparsable one also ends as
            // null through convertStrToDate.
            String reqDate = (String)mapQty.get("reqdate");
            if (reqDate != null && !"".equals(reqDate)) {
                row.set("reqdate", convertStrToDate(reqDate));
            } else {
                row.set("reqdate", null);
            }
        }
    }

    public static Date convertStrToDate(String strDate) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. A
        // parse failure is logged and returns null.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(strDate);
        } catch (Exception exp) {
            logger.error(exp.getMessage());
        }
        return date;
    }
}
