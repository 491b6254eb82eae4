package Ra.Ra.Ra.Ra.Ra.Ra;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

/**
 * Stub: obfuscated name of a concurrent map of Doug Lea's library
 * (concurrent:concurrent:1.3.4); its callers use only the Map methods.
 * It extends {@link ConcurrentReaderHashMap}: the library's ConcurrentHashMap
 * cannot be subclassed on Java 8 and later (its protected remove(Object,Object)
 * clashes with Map.remove(Object,Object)).
 */
public class Rgd
	extends ConcurrentReaderHashMap
{
	private static final long serialVersionUID = 1L;
}
