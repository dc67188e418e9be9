package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads JSON into objects through Gson. Field names are the Java names unless a field carries
 * Gson's SerializedName.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    /**
     * Returns null for null or empty text and for text that is not valid JSON of that type, so
     * callers treat an unreadable reply like a missing one.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
