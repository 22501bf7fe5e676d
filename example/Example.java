/*
 * Logs in with the first two program arguments and prints the error text if the login code is
 * nonzero. The asynchronous query and the quote subscription each answer on a callback, so a latch
 * holds main until the expected callbacks have run. The subscription handle is used to unsubscribe
 * before logout.
 */
import java.util.concurrent.CountDownLatch;

import Ths.JDIBridge;

// Logs in with the two arguments, makes one synchronous and one asynchronous call, takes two quote pushes, logs out.
public class Example {
	public static void main(String[] args) throws InterruptedException {
		System.loadLibrary("iFinDJava");
		int ret = JDIBridge.THS_iFinDLogin(args[0], args[1]);
		if (ret != 0) {
			System.out.println(JDIBridge.THS_GetErrorInfo(ret));
			return;
		}
		System.out.println(JDIBridge.THS_BasicData("300033.SZ,600000.SH", "ths_stock_short_name_stock;ths_close_price_stock", ""));

		// main waits here until the single answer has been printed, so it does not move on to
		// subscribing before that.
		CountDownLatch answered = new CountDownLatch(1);
		JDIBridge.THS_AsyHistoryQuotes("300033.SZ", "ths_close_price_stock", "", "2026-12-01", "2026-12-03", data -> {
			System.out.println("callback: " + data);
			answered.countDown();
		});
		answered.await();

		// A count of two lets await return after the second push.
		CountDownLatch pushed = new CountDownLatch(2);
		int handle = JDIBridge.THS_QuotesPushing("600000.SH", "ths_close_price_stock", "", data -> {
			System.out.println("push: " + data);
			pushed.countDown();
		});
		pushed.await();
		JDIBridge.THS_UnQuotesPushing(handle, "ths_close_price_stock", "");
		JDIBridge.THS_iFinDLogout();
	}
}
