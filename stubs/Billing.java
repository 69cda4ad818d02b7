// Stand-in for the maker's SMS billing (PaySMS): it sends no SMS and answers unpaid.
import java.util.Timer;

import javax.microedition.io.Connection;

public final class Billing
{
	public static boolean completed;
	public static boolean timedOut;
	public static boolean paid;
	public static Connection connection;
	public static Timer timer;

	// sends the purchase of item; PaySmsTimeoutTask ends it when it is not answered in time
	public static void buy(String item, long timeout) {
		completed = false;
		timedOut = false;
		paid = false;
		connection = new Connection() {
			public void close() {
				log("PaySMS: connection closed");
			}
		};
		timer = new Timer();
		timer.schedule(new PaySmsTimeoutTask(), timeout);
		log("PaySMS.buy: " + item);
	}

	// the answer of the SMS service: only a test calls it
	public static void answer(boolean ok) {
		paid = ok;
		completed = true;
		timer.cancel();
	}

	public static void log(String s) {
		System.out.println(s);
	}
}
