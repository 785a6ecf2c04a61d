package kd.scm.pssc.business.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 需求汇总行的计量单位：基本、采购与辅助计量单位
 */
public class SummarySchemaDTO {

	private DynamicObject baseUnit;

	private DynamicObject purChaseUnit;

	private DynamicObject auxunit;

	public static SummarySchemaDTO initBaseUnitAndAuxunit(DynamicObject baseUnit, DynamicObject purChaseUnit,
			DynamicObject auxunit) {
		SummarySchemaDTO dto = new SummarySchemaDTO();
		dto.baseUnit = baseUnit;
		dto.purChaseUnit = purChaseUnit;
		dto.auxunit = auxunit;
		return dto;
	}

	public DynamicObject getBaseUnit() {
		return baseUnit;
	}

	public DynamicObject getPurChaseUnit() {
		return purChaseUnit;
	}

	public DynamicObject getAuxunit() {
		return auxunit;
	}
}
