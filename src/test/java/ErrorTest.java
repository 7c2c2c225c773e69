/*
 * Runs three failing scripts and checks that each error alert reads "line N: message", putting the
 * canvas back after each so the next alert is a fresh change of screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorTest extends Harness {
	@Test
	public void showsTheLineAndMessageOfAScriptError() {
		String[][] cases = { { "badname", "line 2: unknown name NoSuch.call" },
				{ "badlabel", "line 2: no label nowhere" }, { "badcall", "line 2: Index 5 out of bounds for length 2" } };
		for (String[] c : cases) {
			begin(c[0]);
			await(() -> vMidlet.display.getCurrent() == GameCanvas.errorAlert.alert);
			assertEquals(c[1], GameCanvas.errorAlert.alert.getString());
			vMidlet.display.setCurrent(GameCanvas.instance);
			await(() -> GameCanvas.instance.isShown());
		}
	}
}
