/*
 * Stand-in for the JSON library of the maker: a small JSON reader/writer written from its callers.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads JSON text into JSONObject, JSONArray, String, Long, Double, Boolean and null, and writes
 * such values back as JSON text.
 */
public class JSON {

	/**
	 * Parses JSON text: a JSONObject for {...}, a JSONArray for [...]. Integers come back as Long,
	 * decimals as Double.
	 */
	public static Object parse(String text) throws IOException {
		Parser parser = new Parser(text);
		Object value = parser.value();
		parser.skipBlanks();
		if (parser.pos < text.length())
			throw parser.error("text after the value");
		return value;
	}

	/**
	 * Writes a value as JSON text. Maps are written as objects, collections as arrays, numbers and
	 * booleans as they are, anything else as the string of its toString(). A null indent writes
	 * compact text, otherwise one member per line, indented by two spaces a level.
	 */
	static void write(StringBuilder out, Object value, String indent) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Map) {
			Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator();
			out.append('{');
			String inner = indent == null ? null : indent + "  ";
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				newLine(out, inner);
				writeString(out, String.valueOf(entry.getKey()));
				out.append(indent == null ? ":" : ": ");
				write(out, entry.getValue(), inner);
				if (it.hasNext())
					out.append(',');
				else
					newLine(out, indent);
			}
			out.append('}');
		} else if (value instanceof Collection) {
			Iterator<?> it = ((Collection<?>) value).iterator();
			out.append('[');
			String inner = indent == null ? null : indent + "  ";
			while (it.hasNext()) {
				newLine(out, inner);
				write(out, it.next(), inner);
				if (it.hasNext())
					out.append(',');
				else
					newLine(out, indent);
			}
			out.append(']');
		} else {
			writeString(out, value.toString());
		}
	}

	private static void newLine(StringBuilder out, String indent) {
		if (indent != null)
			out.append('\n').append(indent);
	}

	private static void writeString(StringBuilder out, String s) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.append("\\\""); break;
			case '\\': out.append("\\\\"); break;
			case '\b': out.append("\\b"); break;
			case '\f': out.append("\\f"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20)
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
		}
		out.append('"');
	}

	/**
	 * Recursive-descent reader over the whole text.
	 */
	private static class Parser {
		private final String text;
		private int pos = 0;

		Parser(String text) {
			this.text = text;
		}

		IOException error(String message) {
			return new IOException("JSON: " + message + " at position " + pos);
		}

		void skipBlanks() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		/** Skips blanks and returns the next character without taking it, or 0 at the end. */
		char peek() {
			skipBlanks();
			return pos < text.length() ? text.charAt(pos) : 0;
		}

		void expect(char c) throws IOException {
			if (peek() != c)
				throw error("'" + c + "' expected");
			pos++;
		}

		Object value() throws IOException {
			char c = peek();
			if (c == '{') {
				JSONObject obj = new JSONObject();
				pos++;
				if (peek() == '}') {
					pos++;
					return obj;
				}
				do {
					if (peek() != '"')
						throw error("member name expected");
					String key = string();
					expect(':');
					obj.put(key, value());
				} while (take(','));
				expect('}');
				return obj;
			}
			if (c == '[') {
				JSONArray array = new JSONArray();
				pos++;
				if (peek() == ']') {
					pos++;
					return array;
				}
				do {
					array.add(value());
				} while (take(','));
				expect(']');
				return array;
			}
			if (c == '"')
				return string();
			if (c == '-' || (c >= '0' && c <= '9'))
				return number();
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
			throw error("value expected");
		}

		boolean take(char c) {
			if (peek() != c)
				return false;
			pos++;
			return true;
		}

		String string() throws IOException {
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= text.length())
					throw error("unterminated string");
				char c = text.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= text.length())
					throw error("unterminated string");
				c = text.charAt(pos++);
				switch (c) {
				case '"': case '\\': case '/': sb.append(c); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > text.length())
						throw error("bad \\u escape");
					try {
						sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("bad \\u escape");
					}
					pos += 4;
					break;
				default:
					throw error("bad escape \\" + c);
				}
			}
		}

		Object number() throws IOException {
			int start = pos;
			boolean decimal = false;
			while (pos < text.length()) {
				char c = text.charAt(pos);
				if (c == '.' || c == 'e' || c == 'E')
					decimal = true;
				else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9')))
					break;
				pos++;
			}
			String s = text.substring(start, pos);
			try {
				return decimal ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s);
			} catch (NumberFormatException e) {
				pos = start;
				throw error("bad number " + s);
			}
		}
	}
}
