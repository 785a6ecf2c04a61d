package kd.scm.pssc.formplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.botp.BillUnitConvertPlugin;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 物品下推单据单位换算插件
 */
public class InvUnitConvertBotpPlugin extends  BillUnitConvertPlugin {

    private static final String MATERIALKEY = "MATERIAL";

    private static final String QTYKEY = "QTY";

    private static final String UNITKEY = "UNIT";

    private static final String BASEQTYKEY = "BASEQTY";

    private static final String BASEUNITKEY = "BASEUNIT";

    private static final String MAINBILLENTITYKEY = "MAINBILLENTITY";

    private static final String MAINBILLIDKEY = "MAINBILLID";

    private static final String MAINBILLENTRYIDKEY = "MAINBILLENTRYID";

    private static final String PRICEKEY = "PRICE";

    private static final String TAXPRICEKEY = "TAXPRICE";

    private static final String CURRENCYKEY = "CURRENCY";

    private static final String ISTAXKEY = "ISTAX";

    private static final String TAXRATEIDKEY = "TAXRATEID";

    private static final String TAXRATEKEY = "TAXRATE";

    private static final String DISCOUNTTYPEKEY = "DISCOUNTTYPE";

    private static final String DISCOUNTRATEKEY = "DISCOUNTRATE";

    private static final String AUDITQTY = "auditqty";


    @Override
    protected CommonContext getCommonContext() {
        // The base call runs first so the shared context exists; this method then adds the field
        // mappings on top of it.
        super.getCommonContext();
        String billType = getTgtMainType().toString();
        CommonContext commonContext = CommonContext.get();
        // The mapping is changed in place on the shared context, so every key added here is seen
        // by the base converter.
        Map<String, String> propertyMapping = commonContext.getProperytMapping();
        propertyMapping.put(MATERIALKEY, "material");
        propertyMapping.put(BASEQTYKEY, "baseqty");
        propertyMapping.put(BASEUNITKEY, "baseunit");
        propertyMapping.put(QTYKEY, "qty");
        propertyMapping.put(UNITKEY, "unit");

        // Only the listed bill types get price keys; any other type keeps just the material,
        // quantity and unit mappings.
        switch (billType) {
            case "im_transdirbill":
            case "im_transinbill":
            case "im_transoutbill":
            case "im_productinbill":
            case "im_materialreqoutbill":
            case "im_osmaterialreqoutbill":
                propertyMapping.put(PRICEKEY, "price");
                break;
            case "im_purreceivebill": // 采购收料单
            case "im_ospurinbill": // 委外采购入库单
            case "im_purinbill": // 采购入库单
            case "im_saloutbill": // 销售出库单
                // Inbound purchase and sales outbound bills also map source-bill links, discount
                // and tax fields so price conversion can use them.
                propertyMapping.put(MAINBILLENTITYKEY, "mainbillentity");
                propertyMapping.put(MAINBILLIDKEY, "mainbillid");
                propertyMapping.put(MAINBILLENTRYIDKEY, "mainbillentryid");
                propertyMapping.put(DISCOUNTTYPEKEY, "discounttype");
                propertyMapping.put(DISCOUNTRATEKEY, "discountrate");
                propertyMapping.put(PRICEKEY, "price");
                propertyMapping.put(TAXPRICEKEY, "priceandtax");
                propertyMapping.put(CURRENCYKEY, "settlecurrency");
                propertyMapping.put(ISTAXKEY, "istax");
                propertyMapping.put(TAXRATEIDKEY, "taxrateid");
                propertyMapping.put(TAXRATEKEY, "taxrate");
                break;
            default:

        }
         return commonContext;
    }

    /**
     * 在单位换算后，处理其他字段
     * @param entryInfo 单据体信息
     * @param beforemuBaseConv 基准换算率数组
     * @param beforemuConv 换算率数组
     * @param beforeUnit 换算前单位
     * @param convertUnit 换算后单位
     * @param mainBillEntryInfo 源单参数
     */
    @Override
    protected void afterUnitConvert(DynamicObject entryInfo, int[] beforemuBaseConv, int[] beforemuConv, DynamicObject beforeUnit, DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
        super.afterUnitConvert(entryInfo, beforemuBaseConv, beforemuConv, beforeUnit, convertUnit, mainBillEntryInfo);
        String billType = getTgtMainType().toString();
        // For transfer apply and material request bills the audited quantity is set equal to the
        // converted quantity, read from the field the QTY key maps to.
        if ("im_transapply".equals(billType) || "im_materialreqbill".equals(billType)) {
            BigDecimal qty = entryInfo.getBigDecimal(CommonContext.get().getProperytMapping().get(QTYKEY));
            entryInfo.set(AUDITQTY, qty);
        }
    }
}
