/*
 * Blocks the management list from opening when the gray-release license check for the
 * pssc_taskmanage key reports no license, logging the check result first.
 */
package kd.scm.pssc.formplugin.list;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

/**
 * 我的管理页面检查灰度配置列表
 *
 */
public class PsscReqPoolGrayConfigCheckManagePlugIn extends AbstractListPlugin {

	private static Log log = LogFactory.getLog(PsscReqPoolGrayConfigCheckManagePlugIn.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		LicenseCheckResult checkResult = LicenseGrayServiceHelper.checkGrayLicense("pssc_taskmanage");
		if (checkResult != null) {
			log.info(checkResult.toString());
			log.info(checkResult.getMsg());
			// A null result lets the form open; only an explicit no-license result cancels it,
			// showing the returned message and the form the license service supplies in its place.
			if (!checkResult.getHasLicense()) {
				e.setCancel(true);
				e.setCancelMessage(checkResult.getMsg());
				e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
			}
		}
	}
}
