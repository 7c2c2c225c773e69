import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkTest extends Harness {
	private static boolean serving;

	/** The stand-in game server on the ports that the scripts and stubs/local.jad name. */
	static synchronized void serve() throws Exception {
		if (!serving)
			GameServer.main(new String[] { "17001", "17080" });
		serving = true;
		start();
		HttpTransport.serverAddress = "127.0.0.1:17080";
	}

	@Test
	public void sendsAndReceivesOnEachTransport() throws Exception {
		serve();
		run("network");
		for (int id = 0; id < 5; id++) {
			assertEquals("2", text("session " + id));
			assertEquals("one " + id, text("first " + id));
			assertEquals("two " + id, text("second " + id));
		}
	}

	@Test
	public void failsToConnectWhereNothingListens() throws Exception {
		serve();
		run("refused");
		assertEquals("0", text("session"));
		assertEquals("0", text("written"));
	}
}
