package com.velneria.timapi;

import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.internal.TimSavedState;

public class MerchantOption {
    private final MerchantOptionType type;

    private final String value;

    /**
     * Constructor.
     * 
     * @param type The type of the merchant option.
     * @param value The value of the merchant option.
     */
    public MerchantOption(MerchantOptionType type, String value) 
    {
        this.type = type;
        this.value = value;
    }

    /**
     * @return The Type field
     */
    public MerchantOptionType getType()
    {
        return type;
    }
    
    /**
     * @return The Value field
     */
    public String getValue()
    {
        return value;
    }
    
    /** Restore constructor. */
    public MerchantOption(TimSavedState savedState) 
    {
        // Restores from the saved state written by createSavedState; the keys "type" and "value"
        // must match the ones written there.
        this.type = savedState.getEnum("type", MerchantOptionType.class);
        this.value = savedState.getString("value");
    }
    
    /** Save operation. */
    public TimSavedState createSavedState()
    {
        // The state name and both keys form the saved format read back by the restore constructor,
        // so renaming any of them breaks restoring older saved states.
        TimSavedState savedState = new TimSavedState("merchantOption");
        savedState.addEnum("type", type);
        savedState.addString("value", value);
        return savedState;
    }

    /** ToString method. */
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder(this.getClass().getCanonicalName());
        s.append("(type=").append(type);
        s.append(" value=").append(value).append(")");
        return s.toString();
    }

}
