package rs.lib.util;

public class MemoryUtil {

	/** Heap the VM may still allocate, in megabytes: the maximum heap less the heap in use. */
	public static double getAvailableMemoryMb() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Heap not yet claimed up to maxMemory counts as available.
		return (runtime.maxMemory() - used) / (1024.0 * 1024.0);
	}
}
