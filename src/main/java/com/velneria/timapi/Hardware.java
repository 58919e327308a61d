package com.velneria.timapi;

import com.velneria.timapi.constants.HardwareType;
import com.velneria.timapi.constants.SecurityStatus;

/**
 * Information about a hardware device.
 */
public class Hardware
{
	/** Type of hardware. */
	private final HardwareType hardwareType;

	/** Serial number of hardware. */
	private final String serialNumber;

	/** Date when the hardware was made. */
	private final TimeDate productionDate;

	/** Product version, possibly null. */
	private final String productVersion;

	/** Firmware version, possibly null. */
	private final String firmwareVersion;

	/** Security status. */
	private final SecurityStatus securityStatus;

	/** Date when the hardware last received a cleaning pass, possibly null. */
	private final TimeDate lastCleaningDate;

	/** IMSI, possibly null. */
	private final String imsi;

	/** IMEI, possibly null. */
	private final String imei;

	/** ICCID, possibly null. */
	private final String iccid;

	/** Hardware address, possibly null. */
	private final String hardwareAddress;

	/** Hardware description, possibly null. */
	private final String hardwareDescription;

	/**
	 * Hardware constructor.
	 *
	 * @param hardwareType Type of hardware.
	 * @param serialNumber Serial number of hardware.
	 * @param productionDate Date when the hardware was made.
	 * @param productVersion Product version, possibly null.
	 * @param firmwareVersion Firmware version, possibly null.
	 * @param securityStatus Security status.
	 * @param lastCleaningDate Date when the hardware last received a cleaning pass, possibly null.
	 * @param imsi IMSI, possibly null.
	 * @param imei IMEI, possibly null.
	 * @param iccid ICCID, possibly null.
	 * @param hardwareAddress Hardware address, possibly null.
	 * @param hardwareDescription Hardware description, possibly null.
	 */
	public Hardware(final HardwareType hardwareType,
	                final String serialNumber,
	                final TimeDate productionDate,
	                final String productVersion,
	                final String firmwareVersion,
	                final SecurityStatus securityStatus,
	                final TimeDate lastCleaningDate,
	                final String imsi,
	                final String imei,
	                final String iccid,
	                final String hardwareAddress,
	                final String hardwareDescription)
	{
		// Fields are stored as given, with no validation or copying.
		this.hardwareType = hardwareType;
		this.serialNumber = serialNumber;
		this.productionDate = productionDate;
		this.productVersion = productVersion;
		this.firmwareVersion = firmwareVersion;
		this.securityStatus = securityStatus;
		this.lastCleaningDate = lastCleaningDate;
		this.imsi = imsi;
		this.imei = imei;
		this.iccid = iccid;
		this.hardwareAddress = hardwareAddress;
		this.hardwareDescription = hardwareDescription;
	}

	/**
	 * Type of hardware.
	 * @return Type of hardware.
	 */
	public HardwareType getHardwareType()
	{
		return hardwareType;
	}

	/**
	 * Serial number of hardware.
	 * @return Serial number of hardware.
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}

	/**
	 * Date when the hardware was made.
	 * @return Date when the hardware was made.
	 */
	public TimeDate getProductionDate()
	{
		return productionDate;
	}

	/**
	 * Product version.
	 * @return Product version, possibly null.
	 */
	public String getProductVersion()
	{
		// The conditional returns the field unchanged, so null stays null.
		return productVersion != null ? productVersion : null;
	}

	/**
	 * Firmware version.
	 * @return Firmware version, possibly null.
	 */
	public String getFirmwareVersion()
	{
		return firmwareVersion != null ? firmwareVersion : null;
	}

	/**
	 * Security status.
	 * @return Security status.
	 */
	public SecurityStatus getSecurityStatus()
	{
		return securityStatus;
	}

	/**
	 * Date when the hardware last received a cleaning pass.
	 * @return Date when the hardware last received a cleaning pass, possibly null.
	 */
	public TimeDate getLastCleaningDate()
	{
		return lastCleaningDate;
	}

	/**
	 * IMSI.
	 * @return IMSI, possibly null.
	 */
	public String getImsi()
	{
		return imsi != null ? imsi : null;
	}

	/**
	 * IMEI.
	 * @return IMEI, possibly null.
	 */
	public String getImei()
	{
		return imei != null ? imei : null;
	}

	/**
	 * ICCID.
	 * @return ICCID, possibly null.
	 */
	public String getIccid()
	{
		return iccid != null ? iccid : null;
	}

	/**
	 * Hardware address.
	 * @return Hardware address, possibly null.
	 */
	public String getHardwareAddress()
	{
		return hardwareAddress != null ? hardwareAddress : null;
	}

	/**
	 * Hardware description.
	 * @return Hardware description, possibly null
	 */
	public String getHardwareDescription()
	{
		return hardwareDescription != null ? hardwareDescription : null;
	}

	@Override
	public String toString()
	{
		// Null fields print as "null", and the production and cleaning dates use TimeDate's own
		// toString.
		return getClass().getCanonicalName() +
				"(hardwareType=" + hardwareType +
				" serialNumber=" + serialNumber +
				" productionDate=" + productionDate +
				" productVersion=" + productVersion +
				" firmwareVersion=" + firmwareVersion +
				" securityStatus=" + securityStatus +
				" lastCleaningDate=" + lastCleaningDate +
				" imsi=" + imsi +
				" imei=" + imei +
				" iccid=" + iccid +
				" hardwareAddress=" + hardwareAddress +
				" hardwareDescription=" + hardwareDescription + ')';
	}
}
