/*
 * Runs StartDriver in a child JVM with a 60-second limit and judges it only by its merged output
 * log and exit code, passing the log as the message of every assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {
	/** The program's own /main, from target/classes, ahead of the tests' one. */
	@Test
	public void startShowsTheMainScreenAndAnyKeyEndsTheMidlet() throws Exception {
		File log = File.createTempFile("start", ".log");
		// Everything after "StartDriver" reaches Headless.main unchanged as its arguments.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", "target/classes" + File.pathSeparator + System.getProperty("surefire.test.class.path"),
				"StartDriver", "--rms", "memory", "--appclassloader", "system", "vMidlet", "--propertiesjad",
				"stubs/local.jad").redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(output, ended);
		assertEquals(output, 0, process.exitValue());
		// The address line must be followed directly by the text line, with nothing printed
		// between them.
		assertTrue(output, output.contains("server 127.0.0.1:17080\ntext shown\n"));
		assertTrue(output, output.contains("destroyed"));
	}
}
