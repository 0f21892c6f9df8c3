// Stand-in for the SDK maker's json.JsonObject library: not the real library.
// One parsed JSON object (see JsonBase), with only the members app.sns calls.
package json;

import java.util.Hashtable;

public class JsonObject {
	private final Hashtable values = new Hashtable();

	void put(String key, Object value) {
		values.put(key, value);
	}

	// The value as parsed (String, Boolean, JsonObject or JsonBase), or null when the key is missing or null.
	public Object get(String key) {
		return values.get(key);
	}

	// The value as text, or null when the key is missing or null.
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
}
