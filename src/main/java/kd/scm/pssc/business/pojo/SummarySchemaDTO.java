/*
 * Serves two roles through separate static factories, each filling only its own fields and leaving
 * the rest null. The first carries the units of a summary row: base, purchase and auxiliary. The
 * second carries the purchase-info check, where one factory describes a single checked entry and
 * another wraps the whole result together with a list of those per-entry objects. There are no
 * setters, so a DTO's fields are fixed once its factory returns.
 */
package kd.scm.pssc.business.pojo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.collections4.MultiValuedMap;

/**
 * 需求汇总行的计量单位：基本、采购与辅助计量单位；汇总前物料采购信息的校验结果
 */
public class SummarySchemaDTO {

	private DynamicObject baseUnit;

	private DynamicObject purChaseUnit;

	private DynamicObject auxunit;

	private Long masteridseqid;

	private Long masterid;

	private String masternumber;

	private String warnMsg;

	private List<SummarySchemaDTO> listDTO;

	/**
	 * A multi-valued map, so one bill id can map to several entry ids.
	 */
	private MultiValuedMap<Object, Object> allMapExist;

	/**
	 * The entry ids, material fields, warning and result collections stay null on a DTO built
	 * here.
	 */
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

	/**
	 * One requirement entry checked for purchase info: the entry's id, its material and the material's number.
	 */
	public static SummarySchemaDTO initMasteridExistDTO(Long masteridseqid, Long masterid, String masternumber) {
		SummarySchemaDTO dto = new SummarySchemaDTO();
		dto.masteridseqid = masteridseqid;
		dto.masterid = masterid;
		dto.masternumber = masternumber;
		return dto;
	}

	/**
	 * The check's result: the warning naming the materials without purchase info, their entries, and the checked
	 * entries of each bill (bill id → entry ids).
	 */
	public static SummarySchemaDTO initMasteridExist(String warnMsg, List<SummarySchemaDTO> listDTO,
			MultiValuedMap<Object, Object> allMapExist) {
		SummarySchemaDTO dto = new SummarySchemaDTO();
		dto.warnMsg = warnMsg;
		dto.listDTO = listDTO;
		dto.allMapExist = allMapExist;
		return dto;
	}

	public Long getMasteridseqid() {
		return masteridseqid;
	}

	public Long getMasterid() {
		return masterid;
	}

	public String getMasternumber() {
		return masternumber;
	}

	public String getWarnMsg() {
		return warnMsg;
	}

	public List<SummarySchemaDTO> getListDTO() {
		return listDTO;
	}

	public MultiValuedMap<Object, Object> getAllMapExist() {
		return allMapExist;
	}
}
