// Small working replacement for the tax-base module's declaration table registry.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", 1532683517396254720L, "tpo_declare_main_tsd", "tpo_declare_detail_tsd");

    private final String model;
    private final Long modelId;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(String model, Long modelId, String declareMainTable, String declareDetailTable) {
        this.model = model;
        this.modelId = modelId;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getModel() { return model; }

    public Long getModelId() { return modelId; }

    public String getDeclareMainTable() { return declareMainTable; }

    public String getDeclareDetailTabled() { return declareDetailTable; }

    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        for (MultiTableEnum t : values()) {
            if (t.model.equalsIgnoreCase(modelNumber)) {
                return t;
            }
        }
        return null;
    }

    public static MultiTableEnum getMultiTableByModelId(Long modelId) {
        for (MultiTableEnum t : values()) {
            if (t.modelId.equals(modelId)) {
                return t;
            }
        }
        return TSD001;
    }
}
