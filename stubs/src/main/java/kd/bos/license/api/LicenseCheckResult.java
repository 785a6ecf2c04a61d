// Stand-in for the host's result of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** The stand-in shows no form in place of a refused one. */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }

    @Override
    public String toString() {
        return "LicenseCheckResult{hasLicense=" + hasLicense + ", msg=" + msg + "}";
    }
}
