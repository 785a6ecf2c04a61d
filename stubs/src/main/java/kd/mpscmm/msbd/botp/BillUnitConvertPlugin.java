// Replacement for the supply-chain base module's unit-conversion plug-in of pushes: after the push each target entry row's quantity is put in its unit, through the field mapping of the common context.
package kd.mpscmm.msbd.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import standin.Store;

/**
 * A row with material, unit, base unit, base quantity and a conversion of its units gets QTY = its base quantity in
 * its unit (bd_multimeasureunit: one unit = numerator / denominator base units; the same unit 1 / 1), rounded half up
 * to the unit's precision. When the mapping names PRICE or TAXPRICE, those prices, which the push carried per the
 * source row's unit, become prices per the row's unit. Other mapped keys are carried in the context but not used
 * here. Then afterUnitConvert is called with the rates {numerator, denominator} of the source unit and of the row's
 * unit, both units and the source entry row (srcbillentity, srcbillid, srcbillentryid; null when there is none).
 */
public class BillUnitConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        Map<String, String> mapping = getCommonContext().getProperytMapping();
        for (ExtendedDataEntity entity : e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().toString())) {
            for (String entry : getTgtMainType().entries().keySet()) {
                for (DynamicObject row : entity.getDataEntity().getDynamicObjectCollection(entry)) {
                    convert(row, mapping);
                }
            }
        }
    }

    /** A new context for this conversion, mapping the usual field names; subclasses add theirs. */
    protected CommonContext getCommonContext() {
        CommonContext context = new CommonContext();
        Map<String, String> mapping = context.getProperytMapping();
        mapping.put("MATERIAL", "material");
        mapping.put("QTY", "qty");
        mapping.put("UNIT", "unit");
        mapping.put("BASEQTY", "baseqty");
        mapping.put("BASEUNIT", "baseunit");
        CommonContext.set(context);
        return context;
    }

    protected void afterUnitConvert(DynamicObject entryInfo, int[] muBaseConv, int[] muConv, DynamicObject beforeUnit,
            DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
    }

    private void convert(DynamicObject row, Map<String, String> mapping) {
        DynamicObject material = (DynamicObject) row.get(mapping.get("MATERIAL"));
        DynamicObject unit = (DynamicObject) row.get(mapping.get("UNIT"));
        DynamicObject baseUnit = (DynamicObject) row.get(mapping.get("BASEUNIT"));
        BigDecimal baseQty = row.getBigDecimal(mapping.get("BASEQTY"));
        if (material == null || unit == null || baseUnit == null || baseQty == null) {
            return;
        }
        DynamicObject source = sourceEntry(row);
        Object sourceUnit = source == null ? null : source.get(mapping.get("UNIT"));
        DynamicObject beforeUnit = sourceUnit == null ? unit : DynamicObject.reference("bd_measureunits", sourceUnit);
        int[] beforeConv = rate(material, beforeUnit, baseUnit);
        int[] conv = rate(material, unit, baseUnit);
        if (beforeConv == null || conv == null) {
            return;
        }
        row.set(mapping.get("QTY"), baseQty.multiply(BigDecimal.valueOf(conv[1]))
                .divide(BigDecimal.valueOf(conv[0]), unit.getInt("precision"), RoundingMode.HALF_UP));
        for (String key : new String[] {"PRICE", "TAXPRICE"}) {
            String field = mapping.get(key);
            if (field != null && row.get(field) != null) {
                row.set(field, row.getBigDecimal(field).multiply(BigDecimal.valueOf((long) conv[0] * beforeConv[1]))
                        .divide(BigDecimal.valueOf((long) conv[1] * beforeConv[0]), 10, RoundingMode.HALF_UP)
                        .stripTrailingZeros());
            }
        }
        afterUnitConvert(row, beforeConv, conv, beforeUnit, unit, source);
    }

    /** {numerator, denominator}: one unit is that many base units of the material; null without such a conversion. */
    private static int[] rate(DynamicObject material, DynamicObject unit, DynamicObject baseUnit) {
        if (unit.getPkValue().equals(baseUnit.getPkValue())) {
            return new int[] {1, 1};
        }
        QFilter filter = new QFilter("materialid", "=", material.getPkValue())
                .and(new QFilter("measureunitid", "=", unit.getPkValue()))
                .and(new QFilter("desmuid", "=", baseUnit.getPkValue()));
        DynamicObject found = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                filter.toArray());
        return found == null ? null : new int[] {found.getInt("numerator"), found.getInt("denominator")};
    }

    /** The source entry row the target row was pushed from, or null. */
    private static DynamicObject sourceEntry(DynamicObject row) {
        Object entity = row.get("srcbillentity");
        DynamicObject bill = entity == null ? null : Store.row(entity.toString(), row.get("srcbillid"));
        if (bill == null) {
            return null;
        }
        for (String entry : bill.getDynamicObjectType().entries().keySet()) {
            for (DynamicObject sourceRow : bill.getDynamicObjectCollection(entry)) {
                if (String.valueOf(sourceRow.getPkValue()).equals(String.valueOf(row.get("srcbillentryid")))) {
                    return sourceRow;
                }
            }
        }
        return null;
    }
}
