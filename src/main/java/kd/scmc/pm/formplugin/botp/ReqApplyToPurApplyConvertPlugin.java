/*
 * Restricts which requirement-application entries may be pushed down to a purchase application,
 * then marks converted target entries for mall purchasing. Before rows are chosen,
 * beforeBuildRowCondition reads org, material master, requirement kind and class type for each
 * selected entry. It asks ReqSumPathHelper about those entries and adds a not-in filter for every
 * entry whose answer is "false". After conversion, afterConvert gathers the request org and
 * material master of the target entries and sends them in one call to the bd category service. It
 * then sets the purchase method of matching entries to mall; the two hooks share no state.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.business.helper.ReqSumPathHelper;

public class ReqApplyToPurApplyConvertPlugin extends AbstractConvertPlugIn {
    private static final Log log = LogFactory.getLog(ReqApplyToPurApplyConvertPlugin.class);

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> entryKeyList = selectedRows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toList());
        QFilter filter = null;
        // Rows picked at entry level carry entry keys, otherwise only bill keys. Only the first
        // entry key is checked to choose between filtering by entry id or by bill id. An empty
        // selection falls through to an id filter over an empty list.
        if (entryKeyList.size() > 0 && entryKeyList.get(0) != null) {
            filter = new QFilter("billentry.id", "in", entryKeyList);
        } else {
            List<Object> keyList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            filter = new QFilter("id", "in", keyList);
        }
        List<ReqSumPathHelper.InParameter> inParameterList = new ArrayList(16);
        // One query row comes back per requirement-application entry, with aliased columns so the
        // loop can read them by short names. The entry id, as a string, becomes the unique key
        // that later identifies the helper's answers.
        try(DataSet rowsList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", "org,billentry.materialmasterid materialmasterid, billentry.reqkind reqkind,billentry.id entryid,billentry.classtype classtype", filter.toArray(), (String)null)) {
            Iterator rowIterator = rowsList.iterator();

            while(rowIterator.hasNext()) {
                Row row = (Row)rowIterator.next();
                Long org = row.getLong("org");
                Long materialMasterId = row.getLong("materialmasterid");
                String reqKind = row.getString("reqkind");
                String classtype = row.getString("classtype");
                Long uniqueKey = row.getLong("entryid");
                ReqSumPathHelper.InParameter inParameter = new ReqSumPathHelper.InParameter(org, reqKind, materialMasterId, String.valueOf(uniqueKey), classtype);
                inParameterList.add(inParameter);
            }
        }

        log.info("是否是最高汇总组织的入参如下:{}", inParameterList);
        List<ReqSumPathHelper.OutParameter> outParameterList = ReqSumPathHelper.queryReqGatherPath(inParameterList);
        // Each answer carries the unique key it was asked with. Only answers whose value is
        // exactly "false" are collected, so any other value, including null, leaves the entry
        // pushable.
        List<String> uniqueKeyList = (List)outParameterList.stream().filter((row) -> {
            return "false".equals(row.getValue());
        }).map(ReqSumPathHelper.OutParameter::getUniqueKey).collect(Collectors.toList());
        log.info("是否是最高汇总组织的出参如下:{}", outParameterList);
        // Keys are turned back into Long to match the entry id column. For example, answers
        // ("501","false") and ("502","true") yield [501], and entry 501 is then excluded.
        List<Long> uniqueLongKeyList = (List)uniqueKeyList.stream().map((row) -> {
            return Long.valueOf(row);
        }).collect(Collectors.toList());
        //添加行过滤条件
        if (uniqueLongKeyList != null && uniqueLongKeyList.size() > 0) {
            // The exclusion goes in both as a QFilter and as an expression string, with a message
            // saying the request org is not the material's highest summary org. With no excluded
            // keys, nothing is added and every selected row stays eligible.
            QFilter noUsefulFilter = new QFilter("billentry.id", "not in", uniqueLongKeyList);
            e.getCustQFilters().add(noUsefulFilter);
            String noUsefulFilterExpression = noUsefulFilter.toCurrentString();
            e.setCustFilterExpression(noUsefulFilterExpression);
            e.setCustFilterDesc(ResManager.loadKDString("需求组织不是需求汇总路径中该物料的最高汇总组织，无法下推采购申请单。",
                "ReqApplyToPurApplyConvertPlugin_0", "scm-pssc-formplugin", new Object[0]));
        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Each target entry with both a request org and a material master becomes one parameter
        // map. Entries missing either are skipped here and again in the second pass, so both
        // passes see the same entries.
        List<Map<String, Object>> inParameterList = new ArrayList(16);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(getTgtMainType().toString());
        DynamicObject bill;
        DynamicObjectCollection entryList;
        Iterator entryIterator;
        DynamicObject row;
        DynamicObject entryReqOrg;
        DynamicObject material;
        Map<String, Object> parameter;
        for (ExtendedDataEntity entity : entityList) {
            bill = entity.getDataEntity();
            entryList = bill.getDynamicObjectCollection("billentry");
            entryIterator = entryList.iterator();

            while (entryIterator.hasNext()) {
                row = (DynamicObject) entryIterator.next();
                //需求组织
                entryReqOrg = row.getDynamicObject("entryreqorg");
                if (entryReqOrg == null) {
                    continue;
                }
                //获取物料信息
                material = row.getDynamicObject("material.masterid");
                if (material == null) {
                    continue;
                }
                parameter = new HashMap(16);
                // The base data type is the same literal 2 that ends the result keys built below.
                parameter.put("baseDataType", "2");
                Long orgId = (Long) entryReqOrg.getPkValue();
                parameter.put("orgId", orgId);
                Long materialId = (Long) material.getPkValue();
                parameter.put("baseDataId", materialId);
                inParameterList.add(parameter);
            }
        }

        String entityKey = this.getTgtMainType().getName();
        Map<String, Map<String, Object>> data = null;
        log.info("调用是否商城采购服务入参parameter1:{}，parameter2:{}", SerializationUtils.toJsonString(inParameterList), entityKey);
        // One batch call covers all target bills. The result is used only when its success flag is
        // Boolean.TRUE, and then its data map drives the second pass; a null or unsuccessful
        // result leaves every entry unchanged.
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("bd", "pbd", "ICategoryService", "matchPurChaseStrategy", new Object[]{inParameterList, entityKey});
        log.info("调用是否商城采购服务出参结果:{}", SerializationUtils.toJsonString(result));
        if (result != null) {
            Boolean success = (Boolean) result.get("success");
            if (success == Boolean.TRUE) {
                data = (Map) result.get("data");
            }
        }
        if (data != null) {
            for (ExtendedDataEntity entity : entityList) {
                bill = entity.getDataEntity();
                entryList = bill.getDynamicObjectCollection("billentry");
                entryIterator = entryList.iterator();

                while (entryIterator.hasNext()) {
                    row = (DynamicObject) entryIterator.next();
                    //需求组织
                    entryReqOrg = row.getDynamicObject("entryreqorg");
                    if (entryReqOrg == null) {
                        continue;
                    }
                    //获取物料信息
                    material = row.getDynamicObject("material.masterid");
                    if (material == null) {
                        continue;
                    }
                    Long orgId = (Long) entryReqOrg.getPkValue();
                    Long materialId = (Long) material.getPkValue();

                    // The lookup key joins org id, material master id and 2 with hyphens, e.g. org
                    // 100 and material 200 give "100-200-2". Entries without a matching key keep
                    // their purchase method.
                    String uniqueKey = orgId + "-" + materialId + "-2";
                    Map<String, Object> detailResultMap = (Map) data.get(uniqueKey);
                    if (detailResultMap == null) {
                        continue;
                    }
                    Object isMalObj = detailResultMap.get("isMal");
                    // Only an isMal value whose text is "true" sets mall; a false or missing value
                    // never resets the method.
                    if (isMalObj != null && "true".equals(isMalObj.toString())) {
                        row.set("purmethod", "mall");
                    }
                }
            }
        }

    }
}
