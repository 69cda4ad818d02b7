/*
 * Timer callback that aborts a pending SMS purchase: unless billing has completed, it flags a
 * timeout, closes the shared connection and logs the outcome.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class PaySmsTimeoutTask extends TimerTask {
	public final void run() {
		if(!Billing.completed) {
			try {
				Billing.timedOut = true;
				((Connection)Billing.connection).close();
				Billing.log("PaySMS.buy: SMS Timed Out");
			} catch(Exception exception){
				Billing.log("PaySMS.buy: Failed to close connection in timer. Exception: " + exception.toString());
			}
		}
	}
}
