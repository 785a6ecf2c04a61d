/*
 * Tells how a bill was created from its creation-type string by exact, case-sensitive comparison;
 * null or any other value answers false to both checks.
 */
package kd.scm.pssc.business.helper;

/**
 * 单据创建方式（页面缓存 billcretype）
 */
public class BillImportHelper {

	/** 跳过默认值处理而创建的单据 */
	private static final String SKIP = "skip";

	/** 引入创建的单据 */
	private static final String IMPORT = "import";

	public static boolean isSkip(String billCreateType) {
		return SKIP.equals(billCreateType);
	}

	public static boolean isImport(String billCreateType) {
		return IMPORT.equals(billCreateType);
	}
}
