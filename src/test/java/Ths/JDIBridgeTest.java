/*
 * Each test starts from a fresh login with language 0, which @Before sets up, then compares
 * JDIBridge's JSON answers against text built by has and table. Most checks go through has, which
 * passes when the answer starts with errorcode 0 and contains the expected table anywhere, so
 * other fields or extra tables do not matter. The asynchronous and push tests wait on latches with
 * a three-second limit, so a callback that never fires fails the test instead of hanging it.
 */
package Ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Calls JDIBridge as a caller does, against the stand-in library and stubs/ifind/data.txt.
public class JDIBridgeTest {

	private static final String PRICE = "ths_close_price_stock";
	/**
	 * Many different calls for 300033.SZ and PRICE are expected to contain this same table,
	 * whatever dates or options they are given.
	 */
	private static final String CLOSE = "{\"thscode\":\"300033.SZ\",\"table\":{\"ths_close_price_stock\":[161.50,163.20,165.10]}}";

	@BeforeClass
	public static void load() {
		System.loadLibrary("iFinDJava");
	}

	@Before
	public void login() {
		// The language is reset before each test because errorMessagesAndLanguage switches it, and
		// the Chinese errmsg expected in loginAndLogout depends on language 0.
		JDIBridge.THS_SetLanguage(0);
		assertEquals(0, JDIBridge.THS_iFinDLogin("user", "password"));
	}

	// A successful answer holding the given table.
	private static void has(String answer, String table) {
		// The whole answer is the failure message. The prefix check also requires errorcode to be
		// the first key, written with no spaces.
		assertTrue(answer, answer.startsWith("{\"errorcode\":0,") && answer.contains(table));
	}

	private static String table(String key, String field, String values) {
		// Values go in raw, so string values need their own quotes: table("a", "f", "\"x\"") gives
		// {"thscode":"a","table":{"f":["x"]}}.
		return "{\"thscode\":\"" + key + "\",\"table\":{\"" + field + "\":[" + values + "]}}";
	}

	@Test
	public void loginAndLogout() {
		assertEquals(0, JDIBridge.THS_iFinDLogout());
		// After logout every query answers with errorcode -1 and an empty tables list.
		assertEquals("{\"errorcode\":-1,\"errmsg\":\"未登录\",\"tables\":[]}", JDIBridge.THS_BasicData("300033.SZ", PRICE, ""));
		// A login with an empty password returns -2 and leaves the session logged out, so the next
		// query still gets -1.
		assertEquals(-2, JDIBridge.THS_iFinDLogin("user", ""));
		assertTrue(JDIBridge.THS_BasicData("300033.SZ", PRICE, "").startsWith("{\"errorcode\":-1,"));
	}

	@Test
	public void basicData() {
		assertEquals("{\"errorcode\":0,\"errmsg\":\"成功\",\"tables\":[" + CLOSE + "]}", JDIBridge.THS_BasicData("300033.SZ", PRICE, ""));
		// The list overload answers with one table per code, in input order, joined by a comma.
		has(JDIBridge.THS_BasicData(new ArrayList<String>(Arrays.asList("300033.SZ", "600000.SH")), "ths_stock_short_name_stock", ""),
			"[" + table("300033.SZ", "ths_stock_short_name_stock", "\"同花顺\"") + "," + table("600000.SH", "ths_stock_short_name_stock", "\"浦发银行\"") + "]");
	}

	@Test
	public void historyQuotes() {
		has(JDIBridge.THS_HistoryQuotes("300033.SZ", PRICE, "", "2026-12-01", "2026-12-03"), CLOSE);
	}

	@Test
	public void snapshot() {
		has(JDIBridge.THS_Snapshot("300033.SZ", PRICE, "2026-12-01 09:30:00", "", ""), CLOSE);
	}

	@Test
	public void dateSequence() {
		has(JDIBridge.THS_DateSequence("300033.SZ", PRICE, "", "2026-12-01", "2026-12-03"), CLOSE);
	}

	@Test
	public void dateSerial() {
		has(JDIBridge.THS_DateSerial("300033.SZ", PRICE, "2026-12-01,2026-12-03", "D", "", ""), CLOSE);
	}

	@Test
	public void highFrequenceSequence() {
		has(JDIBridge.THS_HighFrequenceSequence("300033.SZ", PRICE, "", "2026-12-01 09:30:00", "2026-12-01 15:00:00"), CLOSE);
	}

	@Test
	public void realtimeQuotes() {
		has(JDIBridge.THS_RealtimeQuotes("300033.SZ", PRICE), CLOSE);
		// The overload with an options string gives the same table as the overload without it.
		has(JDIBridge.THS_RealtimeQuotes("300033.SZ", PRICE, "pricetype:2"), CLOSE);
	}

	@Test
	public void naturalLanguageQueries() {
		has(JDIBridge.THS_iwencai("涨停", "json"), table("涨停", "thscode", "\"300033.SZ\""));
		has(JDIBridge.THS_WCQuery("涨停", "json"), table("涨停", "thscode", "\"300033.SZ\""));
	}

	@Test
	public void dataPoolAndReports() {
		has(JDIBridge.THS_DataPool("block", "date=20261211", "thscode:Y"), table("block", "thscode", "\"600000.SH\""));
		has(JDIBridge.THS_DR("p03291", "p03291_f002", ""), table("p03291", "p03291_f002", "\"300033.SZ\""));
		has(JDIBridge.THS_ReportQuery("300033.SZ", PRICE, ""), CLOSE);
	}

	@Test
	public void economicDatabase() {
		has(JDIBridge.THS_EDBQuery("M001620326", "value", ""), table("M001620326", "value", "5.20,5.30"));
		has(JDIBridge.THS_EDB("M001620326", "2026-01", "2026-12", ""), table("M001620326", "value", "5.20,5.30"));
	}

	@Test
	public void fundValuation() {
		has(JDIBridge.THS_realTimeValuation("300033.SZ", PRICE, ""), CLOSE);
		has(JDIBridge.THS_finalValuation("300033.SZ", PRICE, ""), CLOSE);
	}

	@Test
	public void researchEventsTranslationFeb() {
		has(JDIBridge.THS_iResearch("research", "", ""), table("research", "title", "\"新能源行业周报\""));
		has(JDIBridge.THS_iEvent("announcement", "", ""), table("announcement", "title", "\"2026年第三季度报告\""));
		has(JDIBridge.THS_iTranslate("en", "text", "同花顺"), table("en", "text", "\"TongHuaShun\""));
		has(JDIBridge.THS_FEB("FEB001", "1"), table("FEB001", "serialnum", "\"20261211001\""));
	}

	@Test
	public void specialCalls() {
		has(JDIBridge.THS_Special("block", "thscode", ""), table("block", "thscode", "\"600000.SH\""));
		has(JDIBridge.THS_Special_ShapePredict(PRICE, "300033.SZ", "D", ""), CLOSE);
		has(JDIBridge.THS_Special_StockLink(PRICE, "300033.SZ"), CLOSE);
	}

	@Test
	public void codeConversion() {
		has(JDIBridge.THS_toTHSCODE("300033", "mode:seccode"), table("300033", "thscode", "\"300033.SZ\""));
	}

	@Test
	public void tradingCalendar() {
		// The range gives three days although its ends are five days apart, so the two days in
		// between are left out as non-trading days. The offsets below step across that same gap.
		has(JDIBridge.THS_DateQuery("SSE", "dateType:0", "2026-12-04,2026-12-08", ""), "{\"time\":[\"2026-12-04\",\"2026-12-07\",\"2026-12-08\"]}");
		has(JDIBridge.THS_DateOffset("SSE", "2026-12-04", "offset:1"), "{\"time\":[\"2026-12-07\"]}");
		has(JDIBridge.THS_DateOffset("SSE", "2026-12-07", "offset:-2"), "{\"time\":[\"2026-12-03\"]}");
		// The count equals the length of the day list returned by DateQuery for the same range.
		has(JDIBridge.THS_DateCount("SSE", "2026-12-04", "2026-12-08", ""), "{\"count\":3}");
		// An end date in a different format is rejected with -3.
		assertTrue(JDIBridge.THS_DateCount("SSE", "2026-12-04", "12/08/2026", "").startsWith("{\"errorcode\":-3,"));
	}

	@Test
	public void dataStatistics() {
		JDIBridge.THS_BasicData("300033.SZ", PRICE, "");
		JDIBridge.THS_BasicData("600000.SH", PRICE, "");
		// The expected count assumes the login in @Before started counting from zero before these
		// two calls.
		has(JDIBridge.THS_DataStatistics(), "{\"count\":6}");
		JDIBridge.THS_iFinDLogin("user", "password");
		// Logging in again sets the count back to zero.
		has(JDIBridge.THS_DataStatistics(), "{\"count\":0}");
	}

	@Test
	public void errorMessagesAndLanguage() {
		assertEquals(0, JDIBridge.THS_SetLanguage(1));
		assertEquals("not logged in", JDIBridge.THS_GetErrorInfo(-1));
		// Language 2 is refused with -3 and the English setting stays in force, so -99 below still
		// comes back in English.
		assertEquals(-3, JDIBridge.THS_SetLanguage(2));
		assertEquals("unknown error", JDIBridge.THS_GetErrorInfo(-99));
		// Resetting to 0 makes messages Chinese again.
		assertEquals(0, JDIBridge.THS_SetLanguage(0));
		assertEquals("未登录", JDIBridge.THS_GetErrorInfo(-1));
	}

	@Test
	public void asynchronousCall() throws InterruptedException {
		CountDownLatch answered = new CountDownLatch(1);
		AtomicReference<String> answer = new AtomicReference<String>();
		// The call returns true when the request is accepted, and the answer arrives later on the
		// callback.
		assertTrue(JDIBridge.THS_AsyBasicData("300033.SZ", PRICE, "", data -> {
			answer.set(data);
			answered.countDown();
		}));
		assertTrue(answered.await(3, TimeUnit.SECONDS));
		// The asynchronous answer is the same string the synchronous call returns.
		assertEquals(JDIBridge.THS_BasicData("300033.SZ", PRICE, ""), answer.get());
		JDIBridge.THS_iFinDLogout();
		// After logout the request is refused with false.
		assertFalse(JDIBridge.THS_AsyBasicData("300033.SZ", PRICE, "", data -> answered.countDown()));
	}

	@Test
	public void quotesPushing() throws InterruptedException {
		CountDownLatch pushed = new CountDownLatch(2);
		AtomicInteger pushes = new AtomicInteger();
		int handle = JDIBridge.THS_QuotesPushing("300033.SZ", PRICE, "", data -> {
			// If this check throws, the latch is not counted down, so the await below times out
			// and the test fails there.
			has(data, CLOSE);
			pushes.incrementAndGet();
			pushed.countDown();
		});
		assertTrue(pushed.await(3, TimeUnit.SECONDS));
		JDIBridge.THS_UnQuotesPushing(handle, PRICE, "");
		// The first sleep lets pushes already in progress finish. After that the count must stay
		// the same through the second sleep, which shows that unsubscribing stopped the pushes.
		Thread.sleep(250);
		int count = pushes.get();
		Thread.sleep(500);
		assertEquals(count, pushes.get());
	}
}
