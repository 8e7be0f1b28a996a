// Stand-in for the host platform's coding rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String bizObjectId;
    private final String orgId;

    public CodeRuleInfo(String bizObjectId, String orgId) {
        this.bizObjectId = bizObjectId;
        this.orgId = orgId;
    }

    public String getBizObjectId() { return bizObjectId; }
    public String getOrgId() { return orgId; }
}
