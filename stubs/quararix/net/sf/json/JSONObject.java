/*
 * Stand-in for the server's JSON library (package quararix.net.sf.json), which is not published:
 * the members this module calls, handed on to org.json.
 */
package quararix.net.sf.json;

public class JSONObject extends org.json.JSONObject {
}
