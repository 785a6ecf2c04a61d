/*
 * Gates the task list on the gray-release license check for the pssc_mytask key, without logging:
 * opening is cancelled only when a non-null result reports no license.
 */
package kd.scm.pssc.formplugin.list;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;

/**
 * 我的任务检查灰度配置插件
 *
 */
public class PsscReqPoolGrayConfigCheckTaskPlugIn extends AbstractListPlugin {
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		LicenseCheckResult checkResult = LicenseGrayServiceHelper.checkGrayLicense("pssc_mytask");
		if (checkResult != null) {
			// The cancel message and the substitute form both come from the check result.
			if(!checkResult.getHasLicense())
			{
				e.setCancel(true);
				e.setCancelMessage(checkResult.getMsg());
				e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
			}
		}
	}
}
