/*
 * Holds the result of a hardware information query: a list of Hardware entries, maps of kernel
 * versions, settings and statistics, and the battery level and charging state, all set once in the
 * constructor. Each collection is wrapped in an unmodifiable view, so the getters hand out
 * read-only views, though changes made through the caller's original collections still show
 * through.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.KernelType;
import com.velneria.timapi.constants.SettingType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Response data structure from Initialisation.getHardwareInformation.
 */
public class HardwareInformationResponse
{
	private final List<Hardware> hardwares;
	private final Map<KernelType, String> kernelVersions;
	private final Map<SettingType, String> settings;
	private final Map<String, String> statistics;
	/**
	 * These two fields are package-private, unlike the others, so code in the same package can
	 * read them without the getters.
	 */
	final int batteryLevel;
	final boolean batteryCharging;

	public HardwareInformationResponse(final List<Hardware> hardwares,
	                                   final Map<KernelType, String> kernelVersions,
	                                   final Map<SettingType, String> settings,
	                                   final Map<String, String> statistics,
	                                   final int batteryLevel,
	                                   final boolean batteryCharging)
	{
		// Passing a null list or map makes the constructor throw NullPointerException, because the
		// unmodifiable wrappers reject null.
		this.hardwares = Collections.unmodifiableList(hardwares);
		this.kernelVersions = Collections.unmodifiableMap(kernelVersions);
		this.settings = Collections.unmodifiableMap(settings);
		this.statistics = Collections.unmodifiableMap(statistics);
		this.batteryLevel =  batteryLevel;
		this.batteryCharging =  batteryCharging;
	}

	/**
	 * Information for zero or more hardware devices.
	 * @return Information for zero or more hardware devices.
	 */
	public List<Hardware> getHardwares()
	{
		// Calling add or remove on the returned list throws UnsupportedOperationException.
		return hardwares;
	}

	/**
	 * Get the kernel versions.
	 */
	public Map<KernelType, String> getKernelVersions()
	{
		return kernelVersions;
	}

	public Map<SettingType, String> getSettings()
	{
		return settings;
	}

	/**
	 * Get the statistics.
	 */
	public Map<String, String> getStatistics()
	{
		return statistics;
	}

	/**
	 * Get the percentage battery left.
	 */
	public int getBatteryLevel()
	{
		return this.batteryLevel;
	}

	/**
	 * Get if battery is charging.
	 */
	public boolean isBatteryCharging()
	{
		return this.batteryCharging;
	}

	@Override
	public String toString()
	{
		// Battery level and charging state are not included in this text.
		return getClass().getCanonicalName() +
				"(hardwares=" + hardwares +
				" kernelVersions=" + kernelVersions +
				" settings=" + settings +
				" statistics=" + statistics + ')';
	}
}
