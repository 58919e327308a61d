/*
 * A plain data holder for one container record, with a getter and a setter for each field and no
 * logic. The long constructor takes its values in field declaration order and fills every field
 * except rejectReason, which only setRejectReason sets. The no-argument constructor leaves objects
 * null and booleans false. Most fields are boxed, so a value that was never set stays null, and
 * code that unboxes it into a primitive must check for null first.
 */
package caltevex.velrabex.base.entity;

/**
 * One container of a deposit attempt: what was measured and recognised, whether it was accepted, and the machine load at that moment; rejectReason is only posted.
 */
public class Containers {
    /**
     * id is a Long and is null until assigned.
     */
    private Long id;
    private String attemptId;
    private Long timestamp;
    /**
     * accepted is a String, not a boolean, so the shown code places no limit on its values.
     */
    private String accepted;
    /**
     * returnCode is null when it was never set.
     */
    private Integer returnCode;
    private String barcode;
    private String dmCode;
    /**
     * length, height and weight are Integer and may be null. Unboxing a null into int throws
     * NullPointerException.
     */
    private Integer length;
    private Integer height;
    private Integer weight;
    private String containerType;
    private String material;
    private String logoRecognized;
    /**
     * The field name starts with a lowercase d, but the accessors are getDMRecognitionType and
     * setDMRecognitionType, the same names BarCodeInfo uses. Anything that maps by field name sees
     * dMRecognitionType.
     */
    private String dMRecognitionType;
    private String dmCodeRecognized;
    private String dmRead;
    /**
     * depositFee is a Double, null until set. It is stored here on its own and is not looked up
     * from any other object.
     */
    private Double depositFee;
    private String name;
    private String picture;
    private String noAIPicture;
    private String typeCode;
    /**
     * aiX, aiY, aiW and aiH are four separate Integers. Each may be null independently, and
     * nothing here ties them together.
     */
    private Integer aiX;
    private Integer aiY;
    private Integer aiW;
    private Integer aiH;
    private Integer metalFrequency;
    /**
     * These six bounds have the same names and types as those in BarCodeInfo, but this class
     * neither reads nor copies them. They hold whatever the caller sets and are null by default.
     */
    private Integer lengthMin;
    private Integer lengthMax;
    private Integer heightMin;
    private Integer heightMax;
    private Integer weightMin;
    private Integer weightMax;
    /**
     * currentDetect and doorDetect are primitive booleans: false by default and never null. Their
     * getters use the get prefix instead of is.
     */
    private boolean currentDetect;
    private boolean doorDetect;
    /**
     * cpuUsage, gpuUsage and memoryUsage are Integers, while npuUsage is a String, so its value is
     * neither parsed nor range-checked here.
     */
    private Integer cpuUsage;
    private Integer gpuUsage;
    private String npuUsage;
    private Integer memoryUsage;
    /**
     * rejectReason is not a constructor parameter, so an object built with the long constructor
     * has it null until setRejectReason is called.
     */
    private String rejectReason;

    /**
     * All fields start null or false, so callers must fill what they need through the setters.
     */
    public Containers() {
    }

    /**
     * All 38 arguments are assigned one to one. Several neighbouring parameters share a type
     * (length, height and weight are all Integer, for example), so swapped arguments still compile
     * and go unnoticed.
     */
    public Containers(Long id, String attemptId, Long timestamp, String accepted, Integer returnCode, String barcode, String dmCode, Integer length, Integer height, Integer weight, String containerType, String material, String logoRecognized, String dMRecognitionType, String dmCodeRecognized, String dmRead, Double depositFee, String name, String picture, String noAIPicture, String typeCode, Integer aiX, Integer aiY, Integer aiW, Integer aiH, Integer metalFrequency, Integer lengthMin, Integer lengthMax, Integer heightMin, Integer heightMax, Integer weightMin, Integer weightMax, boolean currentDetect, boolean doorDetect, Integer cpuUsage, Integer gpuUsage, String npuUsage, Integer memoryUsage) {
        this.id = id;
        this.attemptId = attemptId;
        this.timestamp = timestamp;
        this.accepted = accepted;
        this.returnCode = returnCode;
        this.barcode = barcode;
        this.dmCode = dmCode;
        this.length = length;
        this.height = height;
        this.weight = weight;
        this.containerType = containerType;
        this.material = material;
        this.logoRecognized = logoRecognized;
        this.dMRecognitionType = dMRecognitionType;
        this.dmCodeRecognized = dmCodeRecognized;
        this.dmRead = dmRead;
        this.depositFee = depositFee;
        this.name = name;
        this.picture = picture;
        this.noAIPicture = noAIPicture;
        this.typeCode = typeCode;
        this.aiX = aiX;
        this.aiY = aiY;
        this.aiW = aiW;
        this.aiH = aiH;
        this.metalFrequency = metalFrequency;
        this.lengthMin = lengthMin;
        this.lengthMax = lengthMax;
        this.heightMin = heightMin;
        this.heightMax = heightMax;
        this.weightMin = weightMin;
        this.weightMax = weightMax;
        this.currentDetect = currentDetect;
        this.doorDetect = doorDetect;
        this.cpuUsage = cpuUsage;
        this.gpuUsage = gpuUsage;
        this.npuUsage = npuUsage;
        this.memoryUsage = memoryUsage;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAttemptId() {
        return attemptId;
    }

    public void setAttemptId(String attemptId) {
        this.attemptId = attemptId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAccepted() {
        return accepted;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
    }

    public Integer getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(Integer returnCode) {
        this.returnCode = returnCode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getDmCode() {
        return dmCode;
    }

    public void setDmCode(String dmCode) {
        this.dmCode = dmCode;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getLogoRecognized() {
        return logoRecognized;
    }

    public void setLogoRecognized(String logoRecognized) {
        this.logoRecognized = logoRecognized;
    }

    public String getDMRecognitionType() {
        return dMRecognitionType;
    }

    public void setDMRecognitionType(String dMRecognitionType) {
        this.dMRecognitionType = dMRecognitionType;
    }

    public String getDmCodeRecognized() {
        return dmCodeRecognized;
    }

    public void setDmCodeRecognized(String dmCodeRecognized) {
        this.dmCodeRecognized = dmCodeRecognized;
    }

    public String getDmRead() {
        return dmRead;
    }

    public void setDmRead(String dmRead) {
        this.dmRead = dmRead;
    }

    public Double getDepositFee() {
        return depositFee;
    }

    public void setDepositFee(Double depositFee) {
        this.depositFee = depositFee;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getNoAIPicture() {
        return noAIPicture;
    }

    public void setNoAIPicture(String noAIPicture) {
        this.noAIPicture = noAIPicture;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public Integer getAiX() {
        return aiX;
    }

    public void setAiX(Integer aiX) {
        this.aiX = aiX;
    }

    public Integer getAiY() {
        return aiY;
    }

    public void setAiY(Integer aiY) {
        this.aiY = aiY;
    }

    public Integer getAiW() {
        return aiW;
    }

    public void setAiW(Integer aiW) {
        this.aiW = aiW;
    }

    public Integer getAiH() {
        return aiH;
    }

    public void setAiH(Integer aiH) {
        this.aiH = aiH;
    }

    public Integer getMetalFrequency() {
        return metalFrequency;
    }

    public void setMetalFrequency(Integer metalFrequency) {
        this.metalFrequency = metalFrequency;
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

    /**
     * Returns the primitive, so a value that was never set reads as false.
     */
    public boolean getCurrentDetect() {
        return currentDetect;
    }

    public void setCurrentDetect(boolean currentDetect) {
        this.currentDetect = currentDetect;
    }

    public boolean getDoorDetect() {
        return doorDetect;
    }

    public void setDoorDetect(boolean doorDetect) {
        this.doorDetect = doorDetect;
    }

    public Integer getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(Integer cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Integer getGpuUsage() {
        return gpuUsage;
    }

    public void setGpuUsage(Integer gpuUsage) {
        this.gpuUsage = gpuUsage;
    }

    public String getNpuUsage() {
        return npuUsage;
    }

    public void setNpuUsage(String npuUsage) {
        this.npuUsage = npuUsage;
    }

    public Integer getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(Integer memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    /**
     * Null unless setRejectReason was called, since no constructor sets it.
     */
    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
