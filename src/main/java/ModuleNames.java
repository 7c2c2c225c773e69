/**
 * Holds six module name strings, shared by every implementing class.
 */
public interface ModuleNames
{
	public static String[]	moduleNames	= { "main", "sloader", "sutils", "clogo", "devicelist", "cloader" };
}
