/*
 * Stand-in for the web framework's global context: a store of values keyed by URI-like paths.
 * This one keeps them in memory for the life of the process. The request's own values under
 * /request/ are put and removed by the stand-in host around each request it serves.
 */
package zero.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global context: values stored under paths such as "/appliance/xsa/splicerList".
 */
public final class GlobalContext {

    private static final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private GlobalContext() {
    }

    /**
     * Gets the value stored under a path.
     *
     * @param path
     *     the path of the value
     * @return
     *     the stored value, or null when nothing is stored there
     */
    public static Object zget(String path) {
        return values.get(path);
    }

    /**
     * Gets the value stored under a path, or a default.
     *
     * @param path
     *     the path of the value
     * @param defaultValue
     *     what is returned when nothing is stored there
     * @return
     *     the stored value, or defaultValue
     */
    public static Object zget(String path, Object defaultValue) {
        return values.getOrDefault(path, defaultValue);
    }

    /**
     * Stores a value under a path, replacing what was there.
     *
     * @param path
     *     the path of the value
     * @param value
     *     the value to store
     */
    public static void zput(String path, Object value) {
        values.put(path, value);
    }

    /**
     * Removes the value stored under a path.
     *
     * @param path
     *     the path of the value
     * @return
     *     true if something was stored there and has been removed
     */
    public static boolean zdelete(String path) {
        return values.remove(path) != null;
    }
}
