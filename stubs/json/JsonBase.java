// Stand-in for the SDK maker's json.JsonBase library: not the real library.
// A small CLDC-style JSON parser (Vector/Hashtable) with only the members app.sns calls.
// It holds a JSON array; a single object is taken as an array of one item.
// Objects become JsonObject, arrays JsonBase, strings and numbers String, true/false Boolean, null is left out.
package json;

import java.util.Vector;

public class JsonBase {
	private Vector items = new Vector();
	private String text;
	private int pos;

	public JsonBase(String text) {
		this.text = text;
		Object value = parseValue();
		skipSpace();
		if (pos < text.length())
			throw fail("trailing text");
		if (value instanceof JsonBase)
			items = ((JsonBase) value).items;
		else if (value != null)
			items.addElement(value);
		this.text = null;
	}

	private JsonBase() {
	}

	public int length() {
		return items.size();
	}

	public Object getItem(int index) {
		return items.elementAt(index);
	}

	private Object parseValue() {
		skipSpace();
		if (pos >= text.length())
			throw fail("unexpected end");
		char c = text.charAt(pos);
		if (c == '{') {
			JsonObject object = new JsonObject();
			pos++;
			if (!consume('}'))
				do {
					skipSpace();
					String key = parseString();
					skipSpace();
					expect(':');
					Object value = parseValue();
					if (value != null)
						object.put(key, value);
				} while (consume(','));
			expect('}');
			return object;
		}
		if (c == '[') {
			JsonBase array = new JsonBase();
			pos++;
			if (!consume(']'))
				do {
					array.items.addElement(parseValue());
				} while (consume(','));
			expect(']');
			return array;
		}
		if (c == '"')
			return parseString();
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		if (start == pos)
			throw fail("unexpected character");
		return text.substring(start, pos);
	}

	private String parseString() {
		expect('"');
		StringBuffer sb = new StringBuffer();
		while (true) {
			if (pos >= text.length())
				throw fail("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = text.charAt(pos++);
			switch (c) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: sb.append(c);
			}
		}
	}

	private void skipSpace() {
		while (pos < text.length() && text.charAt(pos) <= ' ')
			pos++;
	}

	private boolean consume(char c) {
		skipSpace();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!consume(c))
			throw fail("'" + c + "' expected");
	}

	private RuntimeException fail(String why) {
		return new IllegalArgumentException("JSON: " + why + " at " + pos);
	}
}
