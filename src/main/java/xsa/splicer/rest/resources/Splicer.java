package xsa.splicer.rest.resources;

import com.ibm.websphere.rest.RenderUtils;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.wxs.og.WXSConfig;

/**
 * 
 * Resource class to deal with splicer properties files.
 */
public class Splicer {

    // the class name for logging
    private static final String CLASS_NAME = Splicer.class.getCanonicalName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    
    private static final String persistMech = "persistenceMechanism";
    private static final String gridName = "objectGridName";
    private static final String catalog = "catalogHostPort";
    private static final String affin = "affinityManager";
    private static final String url = "useURLEncoding";
    private static final String cookie = "cookieName";
    private static final String repType = "replicationType";
    private static final String repInt = "replicationInterval";
    private static final String TO = "defaultSessionTimeout";
    private static final String idLen = "sessionIDLength";
    private static final String share = "shareSessionsAcrossWebApps";
    
    /**
     * Builds a java.util.Properties style text: a '#' header line naming the host, then one
     * key=value line per entry in the map's iteration order, each ending in a newline.
     */
    private static String _convertToFile(Map <String, Object> props) {
        
        String ret = "#This splicer.properties files was created by the XSA appliance, version Milestone 1, on host ";
        String hostName = "localhost";
        // If the local host name cannot be resolved, the header keeps "localhost".
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // local host name unknown, keep "localhost"
        }
        ret += hostName + "\n";
        
        for (Map.Entry<String, Object> e: props.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            
            // String.valueOf turns a null value into the text "null", and numbers and booleans
            // into their plain text, so 10 is written as "10".
            ret += _escapeProperty(key, true) + "=" + _escapeProperty(String.valueOf(value), false) + "\n";
        }
        return ret;
    }
    
    /**
     * Escapes one key or value so that Properties.load reads it back unchanged. Separators and
     * comment marks matter only in keys, so values get fewer escapes. Characters outside ASCII are
     * copied as they are.
     */
    private static String _escapeProperty(String s, boolean isKey) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                // A space is escaped anywhere in a key, but in a value only at the start, because
                // load strips leading whitespace from a value. For example, key "a b" becomes "a\
                // b", value " x" becomes "\ x", and value "a b" stays as it is.
                case ' ':
                    if (isKey || i == 0)
                        sb.append('\\');
                    sb.append(c);
                    break;
                // The first unescaped '=' or ':' ends a key, so they are escaped only there; in a
                // value they are kept literally.
                case '=':
                case ':':
                    if (isKey)
                        sb.append('\\');
                    sb.append(c);
                    break;
                // '#' or '!' starts a comment line only when it is the first character of the
                // line, which is always the start of a key.
                case '#':
                case '!':
                    if (isKey && i == 0)
                        sb.append('\\');
                    sb.append(c);
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Gets a map of the splicer props keyed by the appName.
     * 
     * @param notUsed1
     *     unused
     * @param notUsed2
     *     unused
     * @return 
     *     a map of splicer props
     */
    public static Object getSplicers(Object notUsed1, Object notUsed2) {
        String methodName = "getSplicers-list";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, methodName);
        
        // The list holds the ids in the order they were created and is the only index of splicers.
        // Props are stored separately under splicerProps/<id>.
        List <String> splicerList = (List<String>)GlobalContext.zget("/appliance/xsa/splicerList");
        // On first use an empty list is stored, so later callers share the same list object.
        if (splicerList == null) {
            splicerList = new ArrayList<String>();
            GlobalContext.zput("/appliance/xsa/splicerList", splicerList);
        }
        
        if (splicerList != null) {
            // found a list, go to it and add the true value of each splicer 
            HashMap<String, Object> ret = new HashMap<String, Object>();
            for (int i = 0; i < splicerList.size(); i++) {
                String splicerId = splicerList.get(i);
                // An id in the list whose props entry has gone maps to null in the result.
                HashMap<String,Object> splicerProps = (HashMap<String, Object>) GlobalContext.zget("/appliance/xsa/splicerProps/" + splicerId);
                ret.put(splicerId, splicerProps);
            }

            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, 
                        CLASS_NAME, methodName, "returning " +ret);
            return ret;
        } 
        
        return splicerList;
    }
    
    /**
     * Gets the specific splicer props with given id.
     * 
     * @param  id
     *     the identifier of the splicer props file
     * @return 
     *     the properties file text or the props map for a given splicer file.
     */
    public static Object getSplicer(String id) {

        Object ret = null;
        String methodName = "getSplicer";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "getSplicer with ID " + id);
        
        Map <String, Object> splicerProps = (Map <String, Object>) GlobalContext.zget("/appliance/xsa/splicerProps/" + id);
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "found " + splicerProps);
        if (splicerProps != null) {
            // Only an exact Accept value selects JSON. A value such as "application/json;
            // charset=utf-8" gets the properties text.
            String inAccept = (String) GlobalContext.zget("/request/headers/in/Accept", "");
            if ("text/json".equals(inAccept) || "application/json".equals(inAccept)) {
                ret = splicerProps;
            } else {
                ret = _convertToFile(splicerProps);
                if (logger.isLoggable(Level.INFO))
                    LogHelper.log(logger, Level.INFO, 
                            CLASS_NAME, methodName, "returning " +ret);
            }     
        } else {
            // If nothing is stored for the id, an error is rendered and null is returned.
            RenderUtils.renderError(404, "XSA30006");
        }
        return ret;
    }
    
    /**
     * Delete the specific splicer props with given id.
     * 
     * @param  id
     *     the identifier of the splicer file to delete
     * @return 
     *     the result of deleting the splicer props from the global context.
     */
    public static Object deleteSplicer(String id) {

        String methodName = "deleteSplicer";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "deleteSplicer with ID " + id);
        
        List <String> splicerList = (List<String>)GlobalContext.zget("/appliance/xsa/splicerList");
        if (splicerList != null) {
            // Removes only the first occurrence of the id. The props entry is deleted below
            // whether or not the id was in the list.
            splicerList.remove(id);
            GlobalContext.zput("/appliance/xsa/splicerList", splicerList);
        }
        return GlobalContext.zdelete("/appliance/xsa/splicerProps/" + id);
    }

    
    /**
     * Creates a new splicer file
     * @param resource
     * @return
     */
    public static Object createSplicer(Map <String, Object> resource) {
        String methodName = "createSplicer";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "createSplicer");
        // No default value is passed, and the two-argument form ignores it.
        return createSplicer(resource, null);
    }

    
    /**
     * Creates a new splicer file with the given files.
     * @param props     json that contains the splicer's properties.
     *     Must have appName value that's unique.
     * @param defaultValue  (Optional) unused
     * @return JSON, or the status   true if the creation was successful or false if not.
     */
    public static Object createSplicer(Map <String, Object> props, Integer defaultValue) {
        Boolean ret = Boolean.FALSE;
        String methodName = "createSplicer";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "createSplicer with " + props);
        
        // get the app name
        String name = (String) props.get("appName");
        if (name == null) {
            // no app name, we cannot create a splicer file w/o an app name
            // since its the key for the resource
            
            // return false
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, 
                        CLASS_NAME, methodName, "splicer file creation must contain an appName key");    
            RenderUtils.renderError(404, "XSA30007");
            return ret;
        } else {
            // got an app name, see if there's already an existing splicer with that name
            if (GlobalContext.zget("/appliance/xsa/splicerProps/" + name) != null) {
                // found an existing splicer with the same name, return 409
                if (logger.isLoggable(Level.INFO))
                    LogHelper.log(logger, Level.INFO, 
                            CLASS_NAME, methodName, "splicer props for " + name + " already exists.");  
                RenderUtils.renderError(409, "XSA30008");
                return ret;
            }
        }


                
        // Defaults are added only for keys that are absent. A key sent with an explicit null keeps
        // its null. The caller's map is changed in place and is the very object stored below.
        if (!props.containsKey(persistMech)) {
            props.put(persistMech, "ObjectGridStore");
        }
        if (!props.containsKey(gridName)) {
            // By default the grid name equals the app name.
            props.put(gridName, name);
        }
        // catalog server
        if (!props.containsKey(catalog)) {
            // The catalog value comes out as "host:orbPort" pairs joined by commas, for example
            // "h1:2809,h2:2809". When no server list is available the key stays absent.
            List<Map> cs = WXSConfig.getCatalogServers();
            if (cs != null) {
                // catalog info was good
                // format: hostName:orbPort, comma separated
                StringBuilder sb = new StringBuilder();
                // The flag is set after the first server, so a comma goes before every entry
                // except the first.
                boolean first = false;
                for (Map s : cs) {
                    if (first != false)
                        sb.append(",");
                    else
                        first = true;
                    
                    sb.append((String)s.get("hostName"));
                    sb.append(":");
                    sb.append((String)s.get("orbPort"));
                }
                props.put(catalog, sb.toString());
            }
            
            

        }
        if (!props.containsKey(affin)) {
            props.put(affin, "com.ibm.ws.httpsession.WsAffinityManager");
        }
        if (!props.containsKey(url)) {
            props.put(url, false);
        }
        if (!props.containsKey(cookie)) {
            props.put(cookie, "jsessionid");
        }
        if (!props.containsKey(repType)) {
            props.put(repType, "synchronous");
        }
        if (!props.containsKey(repInt)) {
            props.put(repInt, 10);
        }
        if (!props.containsKey(TO)) {
            props.put(TO, 30);
        }
        if (!props.containsKey(idLen)) {
            props.put(idLen, 23);
        }
        if (!props.containsKey(share)) {
            props.put(share, false);
        }
                
        // The props must be stored before the id goes into the list, so getSplicers never finds a
        // listed id without props.
        GlobalContext.zput("/appliance/xsa/splicerProps/" + name, props);
        
        // add this to the splicerList as well
        List <String> splicerList = (List<String>)GlobalContext.zget("/appliance/xsa/splicerList");
        if (splicerList == null) {
            splicerList = new ArrayList<String>();
        }
        splicerList.add(name);
        GlobalContext.zput("/appliance/xsa/splicerList", splicerList);
        
        String inAccept = (String) GlobalContext.zget("/request/headers/in/Accept", "");
        if ("text/json".equals(inAccept) || "application/json".equals(inAccept)) {
            return props;
        } else {
            String outPut = _convertToFile(props);
            // In the non-JSON case the file text is written straight to the response and the
            // method returns true, not the text.
            PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
            writer.println(outPut);
            return true;
        }
                
        
    }
    
    /**
     * These are the known splicer keys. A full update removes any of them that the request did not
     * send.
     */
    static private final ArrayList<String> propsList;
    static {
        propsList = new ArrayList<String>();
        propsList.add(persistMech);
        propsList.add(gridName);
        propsList.add(catalog);
        propsList.add(affin);
        propsList.add(url);
        propsList.add(cookie);
        propsList.add(repType);
        propsList.add(repInt);
        propsList.add(TO);
        propsList.add(idLen);
        propsList.add(share);
    }

    
    /**
     * updates a new splicer file with the given resource.
     * @param resource the properties to apply as a partial update of the resource
     * @return   true if the creation was successful and the splicer file was updated
     */
    public static Object updateSplicer(Map <String, Object> resource) {
        
        String methodName = "updateSplicer";
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "updateSplicer with resource " + resource);
        
        String ret = null;
        
        // get the id
        String id = (String) resource.get("id");

        
        boolean fullUpdate = false;
        
        // fullUpdate has to be a Boolean when present. Any other type fails the cast.
        if (resource.containsKey("fullUpdate"))
            fullUpdate = (Boolean)resource.get("fullUpdate");
        
        // look for an existing one with the same name
        Map <String, Object> existing = (Map <String, Object>) GlobalContext.zget("/appliance/xsa/splicerProps/" + id);
        if (logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, 
                    CLASS_NAME, methodName, "the existing splicer file is " + existing);
        if (existing == null) {
            // we didn't find an existing file, return false
            
            String msg = "splicer props for " + id + " not found.";
            if (logger.isLoggable(Level.INFO))
                LogHelper.log(logger, Level.INFO, 
                        CLASS_NAME, methodName, msg);    
            RenderUtils.renderError(404, "XSA30010");
            return false;
        } else {
            // we have an resource, iterate over the resource and 
            // replace the values in the existing

            // Every entry of the request is copied, including "id" and "fullUpdate" themselves, so
            // they end up in the stored props.
            Iterator<Map.Entry<String, Object>> iter = resource.entrySet().iterator();
            // put in a set so we know what we've touched
            Set<String> touched = new HashSet<String>();
            while (iter.hasNext()) {
                Map.Entry<String, Object> e = iter.next();
                String key = e.getKey();
                if (key.equalsIgnoreCase(persistMech) &&
                    key.equalsIgnoreCase(gridName) &&
                    key.equalsIgnoreCase(catalog) &&
                    key.equalsIgnoreCase(affin) &&
                    key.equalsIgnoreCase(url) &&
                    key.equalsIgnoreCase(cookie) &&
                    key.equalsIgnoreCase(repType) &&
                    key.equalsIgnoreCase(repInt) &&
                    key.equalsIgnoreCase(TO) &&
                    key.equalsIgnoreCase(idLen) &&
                    key.equalsIgnoreCase(share) ) { 
                    continue;
                }
                // A partial update overwrites matching keys and leaves all other existing keys
                // untouched.
                existing.put(key, e.getValue());
                if (fullUpdate)
                    touched.add(key);
            }
            
            // On a full update, known keys missing from the request are removed. Unknown keys
            // already stored are kept.
            if (fullUpdate) {
                // iterate over the properties list and remove the ones that aren't in touched
                for (int i = 0; i < propsList.size(); i++) {
                    String key = propsList.get(i);
                    if (!touched.contains(key)) {
                        existing.remove(key);
                    }
                }
            }
            
            // so we have an existing and we replaced values on it
            // put it back
            GlobalContext.zput("/appliance/xsa/splicerProps/" + id, existing);
            
            ret = null;
            
            String inAccept = (String) GlobalContext.zget("/request/headers/in/Accept", "");
            if (!"text/json".equals(inAccept) && !"application/json".equals(inAccept)) {
                // not JSON, return the properties file format
                ret = _convertToFile(existing);
            } else {
                // if we're JSON we return a json
                try {
                    // If encoding fails, ret stays null and println writes the text "null".
                    ret = (String) Json.encode(existing);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IntrospectionException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
            PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
            writer.println(ret);
            
            // The body has already been written here, so the return value is only a success flag.
            return true;
        }
    }

}
