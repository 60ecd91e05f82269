/*
 * Stand-in for the DID SDK's JsonPrettyUtil: indented JSON through Jackson, for logs.
 */
package top.oblabex.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonPrettyUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String jsonPretty(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            return String.valueOf(value);
        }
    }

    private JsonPrettyUtil() {}
}
