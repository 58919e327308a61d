/*
 * A plain bean with hand-written getters and setters and no logic. Every numeric field is boxed,
 * so an absent value stays null instead of defaulting to 0.
 */
package caltevex.velrabex.base.entity;

import java.util.List;

/**
 * Article (product) of the barcode list: its material, container type, deposit and the size and weight windows a container must fall in; listOfDMCodes only comes with the server list.
 */
public class BarCodeInfo {
    private Long id;
    private String barcode;
    private String name;
    private String material;
    private String containerType;
    private String DMRecognitionType;
    /**
     * A null depositFee means no fee was set. Unboxing it into a double throws
     * NullPointerException.
     */
    private Double depositFee;
    private Integer capacity;
    /**
     * Each min and max pair is independent. Nothing here checks that both are set or that min does
     * not exceed max.
     */
    private Integer lengthMin;
    private Integer lengthMax;
    private Integer heightMin;
    private Integer heightMax;
    private Integer weightMin;
    private Integer weightMax;
    private List<String> listOfDMCodes;

    public BarCodeInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    /**
     * The accessor names keep the field's capital DM prefix.
     */
    public String getDMRecognitionType() {
        return DMRecognitionType;
    }

    public void setDMRecognitionType(String DMRecognitionType) {
        this.DMRecognitionType = DMRecognitionType;
    }

    public Double getDepositFee() {
        return depositFee;
    }

    public void setDepositFee(Double depositFee) {
        this.depositFee = depositFee;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public void setCapacity(Integer capacity) {
        this.capacity = capacity;
    }

    public Integer getLengthMin() {
        return lengthMin;
    }

    public void setLengthMin(Integer lengthMin) {
        this.lengthMin = lengthMin;
    }

    public Integer getLengthMax() {
        return lengthMax;
    }

    public void setLengthMax(Integer lengthMax) {
        this.lengthMax = lengthMax;
    }

    public Integer getHeightMin() {
        return heightMin;
    }

    public void setHeightMin(Integer heightMin) {
        this.heightMin = heightMin;
    }

    public Integer getHeightMax() {
        return heightMax;
    }

    public void setHeightMax(Integer heightMax) {
        this.heightMax = heightMax;
    }

    public Integer getWeightMin() {
        return weightMin;
    }

    public void setWeightMin(Integer weightMin) {
        this.weightMin = weightMin;
    }

    public Integer getWeightMax() {
        return weightMax;
    }

    public void setWeightMax(Integer weightMax) {
        this.weightMax = weightMax;
    }

    public List<String> getListOfDMCodes() {
        // Returns the stored list itself, not a copy, so changes made through it show in this
        // object. The result may be null.
        return listOfDMCodes;
    }

    public void setListOfDMCodes(List<String> listOfDMCodes) {
        // Keeps the caller's list reference as it is.
        this.listOfDMCodes = listOfDMCodes;
    }
}
