/*
 * Stand-in for the web framework's JSON codec. Encoding and decoding are handed on to
 * jackson-databind; objects decode to LinkedHashMap and whole numbers to Integer where they fit.
 */
package zero.json;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns values into JSON text and JSON objects into maps.
 */
public final class Json {

    private static final ObjectMapper mapper = new ObjectMapper();

    private Json() {
    }

    /**
     * Encodes a value, such as a map, a list, a string, a number or a boolean, as JSON text.
     *
     * @param value
     *     the value to encode
     * @return
     *     the JSON text
     */
    public static String encode(Object value) throws IOException, IllegalAccessException,
            IntrospectionException, InvocationTargetException {
        return mapper.writeValueAsString(value);
    }

    /**
     * Decodes the text of a JSON object.
     *
     * @param text
     *     the JSON text
     * @return
     *     the object's entries, in the order of the text
     * @throws IOException
     *     if the text is not a JSON object
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> decode(String text) throws IOException {
        return mapper.readValue(text, Map.class);
    }
}
