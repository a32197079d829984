/*
 * With a preserver class configured, OperationLogModule hands each log to that receiver as JSON,
 * and nothing is stored in the repository. R keeps in a static list everything it hears, with
 * "config" before the logs. After three logs the test reads back the JSON fields of the log and
 * its details, and finds no stored rows for the session.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.json.JSONObject;
import org.junit.Test;

import quararix.util.ValueType;

public class OperationLogReceiverTest {
	public static class R implements IOperationLogReceiver {
		static List<Object> got = new ArrayList<Object>();

		public void config(ServletContext c) {
			got.add("config");
		}

		public void addOperationLog(quararix.net.sf.json.JSONObject o) {
			got.add(o);
		}
	}

	@Test
	public void receiver() throws Exception {
		RepositoryTestSupport.startH2("oplogrcv", "<operationlog><preserverClass>" + R.class.getName() + "</preserverClass></operationlog>");
		OperationLogModule m = OperationLogModule.getInstance();
		OperationLogDetail d = new OperationLogDetail();
		d.setType(ValueType.INTEGER);
		d.setName("n");
		d.setValue("1");
		d.setOrder(3);
		m.addOperationLog("u", "a", "USER", "d", "s", Arrays.asList(d));
		m.addOperationLog("u2", "a", "USER", "d", "s");
		m.addOperationLogWithDate("u3", "a", "USER", "d", "s", "2020-01-02 03:04:05", null);
		assertEquals(4, R.got.size());
		assertEquals("config", R.got.get(0));
		JSONObject o = (JSONObject) R.got.get(1);
		assertEquals("u a USER d s", o.get("userName") + " " + o.get("userAlias") + " " + o.get("type") + " " + o.get("detail") + " " + o.get("sessionId"));
		// A detail's type is written as the ValueType name, and its name, value and order as they
		// were set.
		o = o.getJSONArray("moreDetail").getJSONObject(0);
		assertEquals("INTEGER n 1 3", o.get("type") + " " + o.get("name") + " " + o.get("value") + " " + o.get("order"));
		// A log without details still carries an empty moreDetail array.
		assertEquals(0, ((JSONObject) R.got.get(2)).getJSONArray("moreDetail").length());
		// The explicit time string is passed on in the same form.
		assertEquals("2020-01-02 03:04:05", ((JSONObject) R.got.get(3)).get("time"));
		assertTrue(m.getAllLogBySessionId("s").isEmpty());
	}
}
