package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform: a bill as the checks of an operation see it, with its bill number. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        // The bill number field: "billno" on bills, "number" on base data.
        this.billNo = dataEntity.containsProperty("billno") ? dataEntity.getString("billno")
                : dataEntity.containsProperty("number") ? dataEntity.getString("number") : null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
