package com.velneria.timapi;

import com.velneria.timapi.constants.EcrInfoType;
import com.velneria.timapi.internal.TimSavedState;

/**
 * Information about an ECR application.
 */
public class EcrInfo {
	private EcrInfoType type;
	private String name;
	private String manufacturerName;
	private String version;
	private String serialNumber;
	private String architecture;
	private String integratorSolution;
	private String remoteIp;
	private String configuration;

	/**
	 * A new instance starts as an ECR application, so the type is never null unless restored from
	 * saved state.
	 */
	public EcrInfo() {
		type = EcrInfoType.ECR_APPLICATION;
	}

	/**
	 * Returns the type of the ECR application.
	 *
	 * @return the ECR application type.
	 */
	public EcrInfoType getType() {
		return type;
	}

	/**
	 * Defines the type of the ECR application.
	 * <p>
	 * By default, the type is {@link EcrInfoType#ECR_APPLICATION}.
	 *
	 * @param type the type (must not be <code>null</code>).
	 */
	public void setType(EcrInfoType type) {
		// Rejecting null here keeps the type non-null for every instance built through the public
		// constructor and setter.
		if (type == null)
			throw new NullPointerException("type");

		this.type = type;
	}

	/**
	 * Returns the name of the ECR.
	 * <p>
	 * The exact format of this field is not defined. Possible formats are:
	 * <ul>
	 * <li>in-store ECR: brand name,</li>
	 * <li>online ECR: IP address, for instance, "203.0.113.43", or domain name.</li>
	 * </ul>
	 *
	 * @return the name of the ECR, or <code>null</code> if undefined.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the ECR name.
	 *
	 * @param name the name of the ECR.
	 *
	 * @see #getName()
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the manufacturer name of the ECR.
	 *
	 * @return the manufacturer name, or <code>null</code> if undefined.
	 */
	public String getManufacturerName() {
		return manufacturerName;
	}

	/**
	 * Sets the manufacturer name of the ECR.
	 *
	 * @param manufacturerName the manufacturer name.
	 *
	 * @see #getManufacturerName()
	 */
	public void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	/**
	 * Returns the version of the ECR application.
	 *
	 * @return the ECR application version, or <code>null</code> if undefined.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Defines the version of the ECR application.
	 *
	 * @param version the version.
	 *
	 * @see #getVersion()
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the serial number of the ECR.
	 *
	 * @return the serial number, or <code>null</code> if undefined.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Sets the serial number of the ECR.
	 *
	 * @param serialNumber the serial number.
	 *
	 * @see #getSerialNumber()
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Returns the architecture / operating system used by the ECR.
	 *
	 * @return the architecture, or <code>null</code> if undefined.
	 */
	public String getArchitecture() {
		return architecture;
	}

	/**
	 * Sets the architecture / operating system used by the ECR.
	 *
	 * @param architecture the architecture.
	 *
	 * @see #getArchitecture()
	 */
	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	/**
	 * Returns further information about the integration solution associated with the ECR.
	 *
	 * @return name and version of the integration solution, or <code>null</code> if undefined.
	 */
	public String getIntegratorSolution() {
		return integratorSolution;
	}

	/**
	 * Sets further information about the integration solution.
	 *
	 * @param integratorSolution a string containing the name and version of the integration solution.
	 *
	 * @see #getIntegratorSolution()
	 */

	public void setIntegratorSolution(String integratorSolution) {
		this.integratorSolution = integratorSolution;
	}

	/**
	 * Returns the public IP address from which an online ECR application was authenticated.
	 *
	 * @return the public IP address of the ECR, or <code>null</code> if undefined.
	 */
	public String getRemoteIp() {
		return remoteIp;
	}

	/**
	 * Sets the public IP address from which an online ECR application was authenticated.
	 *
	 * @param remoteIp the public IP address of the ECR.
	 */
	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	/**
	 * Returns the name of the TIM configuration currently loaded in the terminal.
	 *
	 * @return the name of the terminal configuration used by the terminal, or <code>null</code> if undefined.
	 */
	public String getConfiguration() {
		return configuration;
	}

	/**
	 * Defines the name of the configuration currently loaded in the terminal.
	 *
	 * @param configuration the name of the configuration.
	 *
	 * @see #getConfiguration()
	 */
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/**
	 * Restores an instance from saved state. Every key read here must match the key written in
	 * createSavedState, or that field comes back unset.
	 */
	public EcrInfo(TimSavedState savedState) {
		// The type is taken from the saved state rather than the default set by the no-argument
		// constructor.
		type = savedState.getEnum("type", EcrInfoType.class);
		name = savedState.getString("name");
		manufacturerName = savedState.getString("manufacturerName");
		version = savedState.getString("version");
		serialNumber = savedState.getString("serialNumber");
		architecture = savedState.getString("architecture");
		integratorSolution = savedState.getString("integratorSolution");
		remoteIp = savedState.getString("remoteIp");
		configuration = savedState.getString("configuration");
	}

	/**
	 * Writes every field under the fixed key names read by the saved-state constructor. Renaming a
	 * key here without renaming it there loses that field on restore.
	 */
	public TimSavedState createSavedState() {
		// The node is named "ecrInfo" so a parent state can locate this entry.
		TimSavedState savedState = new TimSavedState("ecrInfo");
		savedState.addEnum("type", type);
		savedState.addString("name", name);
		savedState.addString("manufacturerName", manufacturerName);
		savedState.addString("version", version);
		savedState.addString("serialNumber", serialNumber);
		savedState.addString("architecture", architecture);
		savedState.addString("integratorSolution", integratorSolution);
		savedState.addString("remoteIp", remoteIp);
		savedState.addString("configuration", configuration);
		return savedState;
	}

}
