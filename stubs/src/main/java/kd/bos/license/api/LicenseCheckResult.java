// Stand-in for the host platform's licence check answer.
package kd.bos.license.api;

public class LicenseCheckResult {
    private Boolean hasLicense = Boolean.FALSE;
    private String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() { return hasLicense; }
}
