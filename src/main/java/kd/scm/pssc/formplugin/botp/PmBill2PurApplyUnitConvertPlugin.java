package kd.scm.pssc.formplugin.botp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.botp.BillUnitConvertPlugin;

/**
 * 自定义 下推生成采申  单位转换插件
 */
public class PmBill2PurApplyUnitConvertPlugin extends BillUnitConvertPlugin {
    /**
     * The base afterUnitConvert is not called here, so only the applied quantity is set after
     * conversion.
     */
    @Override
    protected void afterUnitConvert(DynamicObject afterConvertEntryInfo, int[] muBaseConv, int[] muConv, DynamicObject beforeUnit, DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
        // 获取转换后，源单物 数量字段  qty
        BigDecimal qty = afterConvertEntryInfo.getBigDecimal("qty");
        // 目标单 采申  赋值 applyqty 别名为  申请数量
        afterConvertEntryInfo.set("applyqty", qty);
    }
}
