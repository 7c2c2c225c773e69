/*
 * Drives the MIDlet headless and checks it through the emulator's display image, printing a line
 * after each stage for StartTest to read. The exit code is 0 on success and 3 on any Throwable,
 * whose stack trace goes to the same output.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Started in a JVM of its own by StartTest: starts the MIDlet with the given arguments, waits for
 * the program's /main to put its text on screen, then presses a key, which should end the script
 * and destroy the MIDlet.
 */
public class StartDriver {
	public static void main(String[] args) {
		try {
			Headless.main(args);
			Harness.await(() -> GameCanvas.instance != null && !GameCanvas.instance.showingLogo);
			System.out.println("server " + HttpTransport.serverAddress);
			Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
			int[] top = new int[100 * 16];
			Harness.await(() -> {
				screen.getRGB(top, 0, 100, 0, 0, 100, 16);
				// Ready when the top-left pixel is white and at least one pixel of the 100×16
				// strip is black, with alpha ignored.
				boolean white = (top[0] & 0xFFFFFF) == 0xFFFFFF, ink = false;
				for (int pixel : top)
					ink |= (pixel & 0xFFFFFF) == 0;
				return white && ink;
			});
			System.out.println("text shown");
			Harness.host().keyPressed(53);
			Harness.await(() -> vMidlet.game == null
					&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ScriptThread));
			System.out.println("destroyed");
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(3);
		}
	}
}
