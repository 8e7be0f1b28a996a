// Stand-in for the host platform's licence check answer.
package kd.bos.license.api;

public class LicenseCheckResult {
    private Boolean hasLicense = Boolean.FALSE;
    private String msg;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() { return hasLicense; }
    public void setHasLicense(Boolean hasLicense) { this.hasLicense = hasLicense; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
}
