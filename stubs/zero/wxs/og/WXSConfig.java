/*
 * Stand-in for the data grid's configuration: the catalog servers are read from the system
 * property splicer.catalogServers, a comma separated list of host:orbPort pairs given when the
 * program starts, for example -Dsplicer.catalogServers=h1:2809,h2:2809.
 */
package zero.wxs.og;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data grid's configuration.
 */
public final class WXSConfig {

    /** The system property that lists the catalog servers. */
    public static final String CATALOG_SERVERS = "splicer.catalogServers";

    private WXSConfig() {
    }

    /**
     * Gets the catalog servers.
     *
     * @return
     *     one map per server, with the String values "hostName" and "orbPort", or null when no
     *     catalog server is configured
     */
    public static List<Map> getCatalogServers() {
        String setting = System.getProperty(CATALOG_SERVERS, "").trim();
        if (setting.isEmpty()) {
            return null;
        }
        List<Map> servers = new ArrayList<Map>();
        for (String server : setting.split(",")) {
            String[] hostPort = server.trim().split(":", 2);
            Map<String, String> s = new HashMap<String, String>();
            s.put("hostName", hostPort[0]);
            s.put("orbPort", hostPort.length > 1 ? hostPort[1] : "");
            servers.add(s);
        }
        return servers;
    }
}
