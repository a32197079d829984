/*
 * Stand-in for the server's JSON library (package quararix.net.sf.json), which is not published:
 * the members this module calls, handed on to org.json.
 */
package quararix.net.sf.json;

public class JSONArray extends org.json.JSONArray {

	public static JSONArray fromArray(Object[] values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			array.put(value);
		}
		return array;
	}
}
