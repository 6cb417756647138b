/*
 * Defines a fixed catalogue of resource types, each pairing a string name with a
 * jdk.management.resource ResourceType (null for CPU_UTILIZATION), an
 * isJDKRMResourceTypeNotifyingMeter flag and a granularity. The constants are gathered once into a
 * static set that getAllRCMResourceTypes hands out read-only. Identity rests on the name alone:
 * hashCode and equals ignore the other three fields.
 */
package com.oracle.weblogic.rcm.framework.spi;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jdk.management.resource.ResourceType;

public class RCMResourceType {
	
	/**
	 * Flag true with granularity 1L; the three constants with a true flag all carry a positive
	 * granularity, and every constant with a false flag uses -1L.
	 */
	public final static RCMResourceType FILE_OPEN = new RCMResourceType(
			"file.open",
			ResourceType.FILE_OPEN,
			true, 1L
		);
	
	public final static RCMResourceType FILE_READ = new RCMResourceType(
			"file.read",
			ResourceType.FILE_READ,
			false,	-1L	/*no notification */
		);

	public final static RCMResourceType FILE_WRITE = new RCMResourceType(
			"file.write",
			ResourceType.FILE_WRITE,
			false, -1L
		);
	
	public final static RCMResourceType SOCKET_OPEN = new RCMResourceType(
			"socket.open",
			ResourceType.SOCKET_OPEN,
			false, -1L
		);
	
	public final static RCMResourceType SOCKET_READ = new RCMResourceType(
			"socket.read",
			ResourceType.SOCKET_READ,
			false, -1L
		);
	
	public final static RCMResourceType SOCKET_WRITE = new RCMResourceType(
			"socket.write",
			ResourceType.SOCKET_WRITE,
			false, -1L
		);

	public final static RCMResourceType FILEDESCRIPTOR_OPEN = new RCMResourceType(
			"filedescriptor.open",
			ResourceType.FILEDESCRIPTOR_OPEN,
			false, -1L
		);
	
	public final static RCMResourceType THREAD_CREATED = new RCMResourceType(
			"thread.created",
			ResourceType.THREAD_CREATED,
			false, -1L
		);
	
	public final static RCMResourceType THREAD_CPU = new RCMResourceType(
			"thread.cpu",
			ResourceType.THREAD_CPU,
			false, -1L
		);
	
	/**
	 * Granularity is 10*1024*1024 = 10485760, the largest among the constants here.
	 */
	public final static RCMResourceType HEAP_ALLOCATED = new RCMResourceType(
			"heap.allocated",
			ResourceType.HEAP_ALLOCATED,
			true, 10*1024*1024L
		);	
	
	public final static RCMResourceType HEAP_RETAINED = new RCMResourceType(
			"heap.retained",
			ResourceType.HEAP_RETAINED,
			true, 1L
		);
	
	/* No JDK resource type backs CPU utilization. */
	public final static RCMResourceType CPU_UTILIZATION = new RCMResourceType(
		"CpuUtilization",
		null,
		false, -1L
	);

	/**
	 * Hash-based, so membership follows the name-only equals and hashCode; all twelve names
	 * differ, so all twelve constants stay in the set.
	 */
	private static final Set<RCMResourceType> ALL_RCM_RESOURCE_TYPES = new HashSet<RCMResourceType>();
	
	static {
		// Static initializers run in textual order, so the constants above already exist here and
		// no null goes into the set.
		ALL_RCM_RESOURCE_TYPES.add(FILE_OPEN);
		ALL_RCM_RESOURCE_TYPES.add(FILE_READ);
		ALL_RCM_RESOURCE_TYPES.add(FILE_WRITE);
		ALL_RCM_RESOURCE_TYPES.add(SOCKET_OPEN);
		ALL_RCM_RESOURCE_TYPES.add(SOCKET_READ);
		ALL_RCM_RESOURCE_TYPES.add(SOCKET_WRITE);
		ALL_RCM_RESOURCE_TYPES.add(FILEDESCRIPTOR_OPEN);
		ALL_RCM_RESOURCE_TYPES.add(THREAD_CREATED);
		ALL_RCM_RESOURCE_TYPES.add(THREAD_CPU);
		ALL_RCM_RESOURCE_TYPES.add(HEAP_ALLOCATED);
		ALL_RCM_RESOURCE_TYPES.add(HEAP_RETAINED);
		ALL_RCM_RESOURCE_TYPES.add(CPU_UTILIZATION);
	}
	
	/**
	 * Read-only view over the same set, so callers cannot add or remove types; mutation attempts
	 * throw UnsupportedOperationException.
	 */
	public static Set<RCMResourceType> getAllRCMResourceTypes() {
		return Collections.unmodifiableSet(ALL_RCM_RESOURCE_TYPES);
	}
	
	protected String name = null;
	protected ResourceType jdkRMResourceType = null;
	protected boolean isJDKRMResourceTypeNotifyingMeter = false;
	protected long jdkRMResourceTypeNotificationGranularity;
	
	/**
	 * Private, so the twelve constants above are the only instances built from raw values;
	 * subclasses must start from an existing type.
	 */
	private RCMResourceType(String name, ResourceType jdkRMResourceType, boolean isJDKRMResourceTypeNotifyingMeter, long granularity) {
		this.name = name;
		this.jdkRMResourceType = jdkRMResourceType;
		this.isJDKRMResourceTypeNotifyingMeter = isJDKRMResourceTypeNotifyingMeter;
		this.jdkRMResourceTypeNotificationGranularity = granularity;
	}

	/**
	 * Copies all four fields; given null, the fields keep their defaults: null name and JDK type,
	 * false flag, zero granularity.
	 */
	protected RCMResourceType(RCMResourceType rcmResourceType) {
		if (rcmResourceType != null) {
			this.name = rcmResourceType.name;
			this.jdkRMResourceType = rcmResourceType.jdkRMResourceType;
			this.isJDKRMResourceTypeNotifyingMeter = rcmResourceType.isJDKRMResourceTypeNotifyingMeter;
			this.jdkRMResourceTypeNotificationGranularity = rcmResourceType.jdkRMResourceTypeNotificationGranularity;
		}
	}
	
	public String getName() { return name; }
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public int hashCode() {
		// A null name, as left by copying from null, makes this throw NullPointerException.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// Exact class check, so a subclass copy with the same name is not equal to its base
		// constant, even though both hash alike.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RCMResourceType other = (RCMResourceType)obj;
		return this.getName().equals(other.getName());
	}	
	
}
