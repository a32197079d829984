/*
 * Tests OperationLogModule's recording, queries, deletion and log types on an H2 repository
 * started with the zh_CN locale. d builds a string detail and at records a log with an explicit
 * time; tests commit through DAOModule before reading back. The module and repository are shared
 * by all tests. The preserver class is set back to null after its test, while the types test
 * leaves the locale null.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.framework.rmi.RMIModule;
import quararix.util.ValueType;

public class OperationLogModuleTest {
	static OperationLogModule m = OperationLogModule.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		RepositoryTestSupport.startH2("oplog", "<common><locale>zh_CN</locale></common>");
	}

	static OperationLogDetail d(String name, int order) {
		OperationLogDetail d = new OperationLogDetail();
		d.setType(ValueType.STRING);
		d.setName(name);
		d.setOrder(order);
		return d;
	}

	static void at(String type, String sid, String date, OperationLogDetail... ds) {
		m.addOperationLogWithDate("u", "a", type, "x", sid, date, Arrays.asList(ds));
	}

	@Test
	public void record() {
		OperationLogDetail d0 = d("a", 1);
		// Empty user, alias and detail are each read back as a single space, and with no details
		// hasMore is 0.
		m.addOperationLog("", "", "USER", "", "r");
		// With details given, hasMore becomes 1 and each detail gets the log's id. Details read
		// back by order, so d0 (order 1) comes before "b" (order 2).
		m.addOperationLog("u", "a", "USER", "x", "r2", Arrays.asList(d("b", 2), d0));
		m.addOperationLogWithDate("u", "a", "USER", "x", "r3", "2020-01-02 03:04:05", null);
		try {
			// A time without its time-of-day part is refused with UNKOWN_ERROR.
			at("USER", "r3", "2020-01-02");
			fail();
		} catch (QuararixException e) {
			assertEquals("UNKOWN_ERROR", e.getMessage());
		}
		DAOModule.getInstance().doCommit();
		IOperationLog l = m.getAllLogBySessionId("r").get(0);
		assertEquals(" | | |0", l.getUserName() + "|" + l.getUserAlias() + "|" + l.getDetail() + "|" + l.getHasMore());
		l = m.getAllLogBySessionId("r2").get(0);
		assertEquals(1, l.getHasMore());
		List<OperationLogDetail> ds = m.getAllDetail(d0.getLogId());
		assertEquals(l.getId(), d0.getLogId());
		assertEquals(d0.getId() + "b", ds.get(0).getId() + ds.get(1).getName());
		List<IOperationLog> r3 = m.getAllLogBySessionId("r3");
		assertEquals(1, r3.size());
		assertEquals("2020-01-02 03:04:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r3.get(0).getTime()));
	}

	/**
	 * Registered below as StateService. getRequestParam and getHeaderAttr answer only the two
	 * names that the source test varies, and give null for any other.
	 */
	public static class State {
		public String ua, plugin;

		public String getRequestParam(String name) {
			return "isWebBrowserCrl".equals(name) ? plugin : null;
		}

		public String getHeaderAttr(String name) {
			return "user-agent".equals(name) ? ua : null;
		}
	}

	String source(String type, String sid) {
		m.addOperationLog("u", "a", type, "x", sid);
		Object s = m.getAllLogBySessionId(sid).get(0).getSourceType();
		return "" + s;
	}

	@Test
	public void source() {
		// Before StateService is registered the source is null; afterwards, USER still gets null,
		// so only the 浏览 types take a source.
		assertEquals("null", source("浏览", "s0"));
		State st = new State();
		RMIModule.getInstance().registerService("StateService", st);
		assertEquals("null", source("USER", "s1"));
		st.plugin = "true";
		st.ua = "Android";
		// With the plugin parameter "true", PLUGIN wins over the Android agent; with "false",
		// Android gives PHONE and Mozilla gives PC.
		assertEquals("PLUGIN", source("浏览报表", "s2"));
		st.plugin = "false";
		assertEquals("PHONE", source("浏览", "s3"));
		st.ua = "Mozilla";
		assertEquals("PC", source("浏览", "s4"));
	}

	@Test
	public void receiverClassCannotLoad() {
		// A preserver class that cannot be loaded makes every log call throw, with the class name
		// after the code; it is reset afterwards so that later tests record as before.
		OperationLogConfiguration.getInstance().setPreserverClass("no.Such");
		try {
			m.addOperationLog("u", "a", "USER", "x", "e");
			fail();
		} catch (QuararixException e) {
			assertEquals("OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL: no.Such", e.getMessage());
		}
		OperationLogConfiguration.getInstance().setPreserverClass(null);
	}

	@Test
	public void queries() {
		at("Q1", "q", "2021-01-01 10:00:00");
		at("Q2", "q", "2021-01-01 11:00:00");
		at("Q1", "q", "2021-02-01 10:00:00");
		// 1001 logs of one type show the cap: getByType returns 1000 of them, and getByTypeNoLimit
		// returns all 1001.
		for (int i = 0; i < 1001; i++)
			m.addOperationLog("u", "a", "CAP", "x", "c");
		String jan = "2021-01-01 00:00", feb = "2021-01-31 00:00";
		// The upper bound falls before the third log, so only two match. getByType takes a comma
		// list of types and gives Q1 then Q2, while getByDate puts the later log, Q2, first.
		assertEquals("Q1Q2", types(m.getByType("Q1,Q2", jan, feb)));
		assertEquals("Q2Q1", types(m.getByDate(jan, feb)));
		assertEquals(2, m.getAllLogByType("Q1").size());
		assertEquals(1000, m.getByType("CAP", jan, "2999-01-01 00:00").size());
		assertEquals(1001, m.getByTypeNoLimit("CAP", jan, "2999-01-01 00:00").size());
		// An unparseable bound gives null, not an empty list or an exception.
		assertNull(m.getByType("Q1", "x", feb));
		assertNull(m.getByTypeNoLimit("Q1", jan, "x"));
		assertNull(m.getByDate("x", feb));
	}

	static String types(List<IOperationLog> logs) {
		String s = "";
		for (IOperationLog l : logs)
			s += l.getType();
		return s;
	}

	@Test
	public void delete() {
		OperationLogDetail in = d("i", 1), out = d("o", 1);
		at("D", "d", "2019-05-01 10:00:00", in);
		at("D", "d", "2019-05-31 00:00:00");
		at("D", "d", "2019-06-01 10:00:00", out);
		DAOModule.getInstance().doCommit();
		// A log exactly on the end bound counts, so two are deleted, together with their details;
		// the later log and its detail stay.
		assertEquals(2, m.delete("2019-05-01 00:00", "2019-05-31 00:00"));
		DAOModule.getInstance().doCommit();
		assertEquals(0, m.getAllDetail(in.getLogId()).size());
		assertEquals(1, m.getAllDetail(out.getLogId()).size());
		assertEquals(1, m.getAllLogByType("D").size());
		// An unparseable bound makes delete return -1.
		assertEquals(-1, m.delete("2019-05-01", "x"));
	}

	static String names(List<OperationLogType> types) {
		String s = "";
		for (OperationLogType t : types)
			s += t.getId() + "=" + t.getName() + t.getAlias() + t.getDesc() + ",";
		return s;
	}

	@Test
	public void types() {
		// names joins name, alias and desc. Under zh_CN all three read as the same Chinese text,
		// so USER appears as 用户 three times.
		assertEquals(13, m.getOperationLogTypeAllRoots().size());
		assertTrue(names(m.getOperationLogTypeAllRoots()).contains(",USER=用户用户用户,"));
		assertEquals("ADDUSER=添加用户添加用户添加用户,CHANGEPASSWORD=修改密码修改密码修改密码,DELETEUSER=删除用户删除用户删除用户,UPDATEUSER=修改用户修改用户修改用户,",
				names(m.getOperationLogTypeChildren("USER")));
		CommonConfiguration.getInstance().setLocale(null);
		// With the locale set to null, the same children come back with English text.
		assertTrue(names(m.getOperationLogTypeChildren("USER")).startsWith("ADDUSER=Add userAdd userAdd user,"));
		DAOModule.getInstance().doCommit();
		List<OperationLogType> all = m.getAllOperationLogType();
		// getAllOperationLogType returns all 41 types, with USER's name, alias and desc each read
		// as USER.
		assertEquals(41, all.size());
		assertTrue(names(all).contains(",USER=USERUSERUSER,"));
		assertTrue(m.isWirteLog("ADDUSER"));
		OperationLogType t = new OperationLogType();
		t.setId("ADDUSER");
		// A type saved with only its id has writeLog false. That turns ADDUSER's flag off in
		// memory at once, and in the table after the commit.
		assertTrue(m.saveOperationLogType(Arrays.asList(t)));
		assertFalse(m.isWirteLog("ADDUSER"));
		DAOModule.getInstance().doCommit();
		assertFalse(OperationLogTypeDAO.getInstance().load("ADDUSER").isWriteLog());
	}
}
