/*
 * Holds one bin line of a delivery as plain fields with hand-written accessors: bin and lock,
 * rubbish type, barcode, count and price, units, a local path, a weighing flag, a door id, a start
 * time and image texts.
 */
package caltevex.velrabex.base.entity;

/**
 * One bin line of a delivery: items counted and their price; images are sent, not stored.
 */
public class RubbishPostEntity {
    /**
     * Boxed, so it stays null until something sets it.
     */
    private Long id;
    private String boxCode;
    private String lockNO;
    private String typeCode;
    private String typeName;
    private String barcode;
    private int count;
    /**
     * A double, so sums of prices can carry binary rounding: adding 0.1 three times gives
     * 0.30000000000000004, not 0.3.
     */
    private double price;
    private String unit;
    /**
     * unit and units are two separate texts; nothing here keeps them in step.
     */
    private String units;
    private String localPath;
    /**
     * The accessor is getNeedWeighting, not isNeedWeighting; the flag starts false.
     */
    private boolean needWeighting;
    /**
     * Primitive longs, so an unset door id or start time reads 0.
     */
    private long openDoorId;
    private long startDeliveryTime;
    private String[] images;

    public RubbishPostEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBoxCode() {
        return boxCode;
    }

    public void setBoxCode(String boxCode) {
        this.boxCode = boxCode;
    }

    public String getLockNO() {
        return lockNO;
    }

    public void setLockNO(String lockNO) {
        this.lockNO = lockNO;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean getNeedWeighting() {
        return needWeighting;
    }

    public void setNeedWeighting(boolean needWeighting) {
        this.needWeighting = needWeighting;
    }

    public long getOpenDoorId() {
        return openDoorId;
    }

    public void setOpenDoorId(long openDoorId) {
        this.openDoorId = openDoorId;
    }

    public long getStartDeliveryTime() {
        return startDeliveryTime;
    }

    public void setStartDeliveryTime(long startDeliveryTime) {
        this.startDeliveryTime = startDeliveryTime;
    }

    /**
     * Returns the array itself, so changing its elements changes this record.
     */
    public String[] getImages() {
        return images;
    }

    /**
     * Keeps the given array itself, so later changes by the caller show up here.
     */
    public void setImages(String[] images) {
        this.images = images;
    }
}
