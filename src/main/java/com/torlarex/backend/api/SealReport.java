package com.torlarex.backend.api;

/** A sealed bag: its seal number, material and size. */
public final class SealReport {

    public final String sealNumber;
    /** The material values: {@link #PET} or {@link #ALU}. */
    public static final String PET = "PET";
    public static final String ALU = "ALU";

    public final String material;
    public final String bagSize;

    /** Machine clock, milliseconds. */
    public final long sealedAt;

    /**
     * No value is checked; a null sealNumber gives the report ID "seal-null".
     */
    public SealReport(String sealNumber, String material, String bagSize, long sealedAt) {
        this.sealNumber = sealNumber;
        this.material = material;
        this.bagSize = bagSize;
        this.sealedAt = sealedAt;
    }

    /** The identifier for this one bag — deterministic from the seal number. */
    public String reportId() {
        // Example: seal "A12" gives "seal-A12", so the same bag reported again keeps the same ID.
        return "seal-" + sealNumber;
    }

    @Override
    public String toString() {
        return "SealReport[" + sealNumber + " " + material + " " + bagSize + "]";
    }
}
