/*
 * Drives keys, pointer events and text input through the emulator's host interface while scripts
 * read them, using store keys as handshakes so each event arrives at the moment the script expects
 * it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class InputTest extends Harness {
	@Test
	public void mapsDigitsCustomKeysAndGameActions() {
		start();
		// Removes the last run's handshake keys before the script starts, so stale values cannot
		// let either side go on early.
		GameCanvas.resourceStore.evict("ready");
		GameCanvas.resourceStore.evict("go");
		begin("keys");
		await(() -> text("ready") != null);
		// A digit key, a raw key code and the code for the UP game action, all sent after "ready"
		// and before "go".
		host().keyPressed('5');
		host().keyPressed(-50);
		host().keyPressed(GameCanvas.instance.getKeyCode(Canvas.UP));
		// Makes sure the three presses were handled before "go" lets the script read them.
		settle();
		put("go", new byte[1]);
		awaitDone();
		assertEquals("1", text("digit"));
		assertEquals("1", text("mapped"));
		assertEquals("1", text("up"));
		assertEquals("1", text("held"));
	}

	@Test
	public void reportsEachPointerEventOnce() {
		start();
		// All events happen before the script runs, so it sees only what the canvas kept of them.
		host().pointerPressed(3, 4);
		host().pointerReleased(5, 6);
		// a new press drops the release not yet read
		host().pointerPressed(7, 8);
		host().pointerDragged(9, 10);
		settle();
		run("pointer");
		assertEquals("7", text("pressed"));
		assertEquals("-1", text("again"));
		assertEquals("-1", text("released"));
		assertEquals("10", text("dragged"));
	}

	@Test
	public void takesTextFromATextBoxAndAForm() throws Exception {
		begin("input");
		// Waits until the script is parked, so this test answers a script that is already blocked;
		// keepsAnAnswerGivenBeforeTheScriptWaits covers an earlier answer.
		await(() -> vMidlet.display.getCurrent() instanceof TextBox && waiting());
		host().commandAction(new Command("Cancel", Command.CANCEL, 1), vMidlet.display.getCurrent());
		await(() -> vMidlet.display.getCurrent() instanceof Form);
		Form form = (Form) vMidlet.display.getCurrent();
		((TextField) form.get(0)).setString("typed");
		// okCommand is a private static field of vMidlet, read by reflection so the form gets the
		// exact command it holds.
		Field ok = vMidlet.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		host().commandAction((Command) ok.get(null), form);
		awaitDone();
		assertEquals("0", text("cancelled"));
		assertEquals("typed", text("typed"));
		assertEquals(GameCanvas.instance, vMidlet.display.getCurrent());
	}

	@Test
	public void keepsAnAnswerGivenBeforeTheScriptWaits() {
		start();
		GameCanvas.resourceStore.evict("box answered");
		GameCanvas.resourceStore.evict("form answered");
		begin("early");
		await(() -> vMidlet.display.getCurrent() instanceof TextBox);
		host().commandAction(new Command("Cancel", Command.CANCEL, 1), vMidlet.display.getCurrent());
		settle();
		put("box answered", new byte[1]);
		await(() -> vMidlet.display.getCurrent() instanceof Form);
		host().commandAction(new Command("Cancel", Command.CANCEL, 1), vMidlet.display.getCurrent());
		settle();
		put("form answered", new byte[1]);
		awaitDone();
		assertEquals("0", text("box"));
		assertEquals("0", text("form"));
	}

	/** Whether the script is blocked, waiting for an answer. */
	private static boolean waiting() {
		// Any ScriptThread in Thread.State.WAITING counts, so only one script should be running
		// when this is used.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof ScriptThread && t.getState() == Thread.State.WAITING);
	}
}
