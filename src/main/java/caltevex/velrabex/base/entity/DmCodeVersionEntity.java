/*
 * Pairs one DM code with its barcode as plain fields with accessors and no logic.
 */
package caltevex.velrabex.base.entity;

/**
 * DM code of the DM code list and the barcode it stands for.
 */
public class DmCodeVersionEntity {
    /**
     * Boxed, so it stays null until something sets it.
     */
    private Long id;
    private String dmcode;
    private String barcode;

    public DmCodeVersionEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDmcode() {
        return dmcode;
    }

    public void setDmcode(String dmcode) {
        this.dmcode = dmcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }
}
