package kd.scm.pssc.common.constant;

/**
 * 需求汇总查询表单
 */
public class PmReqforsumofneedsConst {

	/** 需要过滤的F7字段 */
	public static final String[] AllF7FIELDS = {"org", "reqpathsum", "requireorg", "querydept", "querymaterial",
			"billtype"};
}
