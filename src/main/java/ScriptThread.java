/*
 * Interprets a small line-based script on its own thread, calling into the canvas, MIDlet,
 * transport, store, sound, codec and asset classes by name. The constructor splits the text into
 * token arrays, a parallel list of source line numbers and a label table, all before the thread
 * starts. run() then steps a program counter through the statements, resolves each argument with
 * value(), dispatches through call() and keeps results in the variable table. Values are plain
 * Objects: numbers travel as Integer, booleans as 1 or 0, and number lists as int[]. Any Throwable
 * stops the script and is shown in the canvas's error alert with the script line it came from.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

/**
 * Runs a script resource, one statement a line, tokens separated by spaces. Blank lines and lines
 * starting with # are skipped. ":label" marks a jump target, "jump label" goes on there, "jumpif
 * value label" goes on there when value is a non-zero Integer or any other non-null value, and
 * "[var =] Name arg ..." calls Name and keeps its result in var. An argument is a decimal or 0x
 * integer, integers joined by commas (an int[]), a "string", null, or a variable.
 */
public class ScriptThread extends Thread {
	// Each name's index is its case in call().
	private static final String[] names = { "GameCanvas.stopLogo", "GameCanvas.createBuffer",
			"GameCanvas.releaseBuffer", "GameCanvas.selectBuffer", "GameCanvas.setTarget",
			"GameCanvas.getCurrentBuffer", "GameCanvas.getBufferSize", "GameCanvas.getScreenSize",
			"GameCanvas.waitForPaint", "GameCanvas.flushFrame", "GameCanvas.setColorRGB", "GameCanvas.setColor",
			"GameCanvas.setAlpha", "GameCanvas.getColor", "GameCanvas.drawLine", "GameCanvas.drawLines",
			"GameCanvas.drawArc", "GameCanvas.drawRect", "GameCanvas.fillGradientRect", "GameCanvas.drawRoundRect",
			"GameCanvas.fillArc", "GameCanvas.fillRect", "GameCanvas.fillRoundRect", "GameCanvas.fillTriangle",
			"GameCanvas.setFont", "GameCanvas.getFontHeight", "GameCanvas.getCurrentFontHeight",
			"GameCanvas.getCjkInkHeight", "GameCanvas.getDigitInkHeight", "GameCanvas.getLatinInkHeight",
			"GameCanvas.getStringWidth", "GameCanvas.getCharWidth", "GameCanvas.wrapText",
			"GameCanvas.drawCjkString", "GameCanvas.drawLatinString", "GameCanvas.drawDigitString",
			"GameCanvas.getClipRect", "GameCanvas.resetClip", "GameCanvas.setClipRect", "GameCanvas.intersectClip",
			"GameCanvas.setStrokeStyle", "GameCanvas.drawSprite", "GameCanvas.drawSpriteTransformed",
			"GameCanvas.drawImage", "GameCanvas.translate", "GameCanvas.getOrigin", "GameCanvas.loadResource",
			"GameCanvas.verifyHost", "GameCanvas.loadKeyMap", "GameCanvas.putKeyMapping", "GameCanvas.setMetrics",
			"GameCanvas.updateKeys", "GameCanvas.getLastKey", "GameCanvas.setHistoryDepth",
			"GameCanvas.wasKeyPressed", "GameCanvas.isKeyRepeated", "GameCanvas.isKeyDown",
			"GameCanvas.getPointerPressed", "GameCanvas.getPointerReleased", "GameCanvas.getPointerDragged",
			"GameCanvas.getMode", "GameCanvas.loadFontData",
			// 62
			"vMidlet.exitApp", "vMidlet.showTextBox", "vMidlet.awaitTextInput", "vMidlet.showForm",
			"vMidlet.awaitFormInput",
			// 67
			"Transport.create", "Transport.connect", "Transport.write", "Transport.read", "Transport.setKeepAlive",
			"Transport.getState", "Transport.close", "Transport.setTimeout",
			// 75
			"Store.write", "Store.read", "Store.delete", "Store.evict", "Store.writeEntry", "Store.readEntry",
			"Store.listKeys",
			// 82
			"SoundPlayer.createPlayerFromData", "SoundPlayer.createPlayerFromUrl", "SoundPlayer.createTonePlayer",
			"SoundPlayer.startPlayer", "SoundPlayer.playTone", "SoundPlayer.setVolume", "SoundPlayer.stopPlayer",
			// 89
			"FontMetricsLoader.start", "FontMetricsLoader.getProgress", "FontMetricsLoader.getMetrics",
			// 92
			"ByteCodec.decodeUtf8", "ByteCodec.encodeUtf8", "ByteCodec.urlEncode", "ByteCodec.crc32Bytes",
			"ByteCodec.inflate", "ByteCodec.inflateGzip", "ByteCodec.md5",
			// 99
			"SpriteSheet.getColumns", "SpriteSheet.getTileWidth", "SpriteSheet.getTileHeight", "SpriteSheet.clearTiles",
			"SpriteSheet.cacheTiles", "SpriteSheet.cacheRange", "SpriteSheet.dispose",
			// 106
			"BitmapFont.cacheGlyph", "BitmapFont.cacheText", "BitmapFont.clearGlyph", "BitmapFont.clearText",
			"BitmapFont.charWidth", "BitmapFont.stringWidth", "BitmapFont.addStyle", "BitmapFont.setStyleColor",
			"BitmapFont.setStyle", "BitmapFont.release",
			// 116
			"SpriteSheet", "BitmapFont", "Font", "at" };

	/**
	 * One String[] of tokens for each executable statement, in script order; its index is the
	 * program counter that run() uses.
	 */
	private Vector statements = new Vector();
	/**
	 * Parallel to statements: the 1-based line of the script text each statement came from,
	 * counting blank and comment lines, so an error names the line a person would find in the
	 * file.
	 */
	private Vector lineNumbers = new Vector();
	/**
	 * Label name to the index of the statement that follows it; a repeated label replaces the
	 * earlier one, as Hashtable.put does.
	 */
	private Hashtable labels = new Hashtable();
	/**
	 * Script variables by name. Hashtable cannot hold null, so a null result removes the name and
	 * a later read of it yields null through get.
	 */
	private Hashtable variables = new Hashtable();

	public ScriptThread(String script) {
		int lineNumber = 0;
		// The <= bound lets the final line through when the text has no trailing newline; when it
		// has one, a last empty line is read and skipped.
		for (int start = 0; start <= script.length(); ) {
			int end = script.indexOf('\n', start);
			if (end < 0) end = script.length();
			String line = script.substring(start, end).trim();
			// start moves past the newline before the skip checks, so the loop still advances on
			// blank and comment lines.
			start = end + 1;
			++lineNumber;
			if (line.length() == 0 || line.charAt(0) == '#') continue;

			// A label points at the statement that follows it.
			if (line.charAt(0) == ':') labels.put(line.substring(1), new Integer(statements.size()));
			else {
				// Tokenized now so run() only compares strings; the line number is added alongside
				// so both lists stay the same length.
				statements.addElement(tokenize(line));
				lineNumbers.addElement(new Integer(lineNumber));
			}
		}
	}

	/**
	 * Reads the named class-path resource whole, decodes it as UTF-8 and starts the script at
	 * once; parsing runs on the caller's thread, so it is finished before the new thread does
	 * anything.
	 */
	public static void runResource(String name) {
		byte[] data = ByteCodec.readAll(ScriptThread.class.getResourceAsStream(name));
		new ScriptThread(ByteCodec.decodeUtf8(data, 0, data.length)).start();
	}

	/**
	 * A string token keeps its opening quote, so that it is told apart from a variable, and runs to
	 * its closing quote.
	 */
	private static String[] tokenize(String line) {
		Vector tokens = new Vector();
		int length = line.length();
		for (int i = 0; i < length; ) {
			if (line.charAt(i) == ' ') {
				++i;
				continue;
			}
			// A quoted token ends at the next quote, so it may hold spaces, and the closing quote
			// is left out of the substring; any other token ends at the next space. With no
			// closing quote or no later space the token runs to the end of the line.
			int end = line.charAt(i) == '"' ? line.indexOf('"', i + 1) : line.indexOf(' ', i);
			if (end < 0) end = length;
			tokens.addElement(line.substring(i, end));
			// Steps past the closing quote or the space; runs of several spaces are skipped one at
			// a time by the check above.
			i = end + 1;
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/**
	 * Runs statements in order until pc passes the last one. jump and jumpif set pc to the
	 * statement before the target and the loop's ++pc lands on it; every other statement is a
	 * call, optionally assigned with "var = Name args".
	 */
	public void run() {
		int pc = 0;
		try {
			for (; pc < statements.size(); ++pc) {
				String[] tokens = (String[])statements.elementAt(pc);
				// tokens[1] is the label; a jump with no label token throws on the array access
				// and is reported like any other error.
				if (tokens[0].equals("jump")) pc = label(tokens[1]);
				else if (tokens[0].equals("jumpif")) {
					Object value = value(tokens[1]);
					// Only an Integer 0 and null are false; a String, an int[] or any other object
					// counts as true whatever its content.
					if (value instanceof Integer ? ((Integer)value).intValue() != 0 : value != null) pc = label(tokens[2]);
				}
				else {
					// first is the index of the called name: 2 for "n = at list 1", 0 for "at list
					// 1". Arguments are every token after it, so the assigned form has 5 tokens
					// and 5 - 2 - 1 = 2 arguments.
					int first = tokens.length > 1 && tokens[1].equals("=") ? 2 : 0;
					Object[] args = new Object[tokens.length - first - 1];
					for (int i = 0; i < args.length; i++) args[i] = value(tokens[first + 1 + i]);

					// Arguments are resolved before the call, so a variable used in its own
					// assignment supplies its earlier value.
					Object result = call(tokens[first], args);
					if (first > 0) {
						// A null result clears the variable instead of storing it, since Hashtable
						// rejects null values.
						if (result == null) variables.remove(tokens[0]);
						else variables.put(tokens[0], result);
					}
				}
			}
		}
		catch (Throwable e) {
			// Some exceptions carry no message, so their class name from toString() is shown
			// instead.
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			// pc still indexes the failing statement, because the loop has not advanced, so the
			// reported line matches. The thread ends here and the script does not resume.
			GameCanvas.errorAlert.showError("line " + lineNumbers.elementAt(pc) + ": " + message);
		}
	}

	/** The statement before the label's, since the loop steps on to the next one. */
	private int label(String name) {
		Integer target = (Integer)labels.get(name);
		// An unknown label fails when the jump is reached, not when the script is parsed.
		if (target == null) throw new IllegalArgumentException("no label " + name);
		// For a label mapped to 3 this returns 2. A label after the last statement maps to
		// statements.size(), so the loop ends right after the jump.
		return target.intValue() - 1;
	}

	/**
	 * Turns one token into an argument by its first character: a quote gives the text after it,
	 * the word null gives null, a character other than '-' or a digit names a variable, and
	 * anything else is a number or a comma list.
	 */
	private Object value(String token) {
		char c = token.charAt(0);
		if (c == '"') return token.substring(1);
		if (token.equals("null")) return null;
		// An unset variable yields null here rather than an error; any failure comes from the
		// method that receives it.
		if (c != '-' && (c < '0' || c > '9')) return variables.get(token);
		// A single number becomes an Integer; "-7" and "0x1F" are both handled by parseInt below.
		if (token.indexOf(',') < 0) return new Integer(parseInt(token));

		// Counts the commas to size the array: "1,2,3" has two, so count is 3. Each slice between
		// commas is then parsed in turn, and the last slice runs to the end of the token.
		int count = 1;
		for (int i = token.indexOf(','); i >= 0; i = token.indexOf(',', i + 1)) ++count;
		int[] values = new int[count];
		for (int i = 0, start = 0; i < count; ++i) {
			int end = token.indexOf(',', start);
			values[i] = parseInt(token.substring(start, end < 0 ? token.length() : end));
			// end is -1 on the last slice; start is not used after it.
			start = end + 1;
		}
		return values;
	}

	/**
	 * Hex digits go through Long so that eight-digit values above 0x7FFFFFFF parse; the cast keeps
	 * the low 32 bits, so 0xFFFFFFFF reads as -1. Only a lower-case 0x prefix is recognised.
	 */
	private static int parseInt(String text) {
		return text.startsWith("0x") ? (int)Long.parseLong(text.substring(2), 16) : Integer.parseInt(text);
	}

	private static int i(Object[] args, int n) {
		// A missing, null or non-Integer argument throws here, and run() reports it with the
		// script line.
		return ((Integer)args[n]).intValue();
	}

	private static boolean flag(Object[] args, int n) {
		// Script truth for a boolean parameter: any non-zero Integer is true.
		return i(args, n) != 0;
	}

	private static String s(Object[] args, int n) {
		Object value = args[n];
		// A byte[] is decoded as UTF-8, so data read from the store or a transport can be passed
		// where text is wanted; an Integer becomes its decimal form.
		if (value instanceof byte[]) return ByteCodec.decodeUtf8((byte[])value, 0, ((byte[])value).length);
		return value == null ? null : String.valueOf(value);
	}

	private static byte[] bytes(Object[] args, int n) {
		// The reverse of s(): a String is UTF-8 encoded, a byte[] passes through, null stays null,
		// and any other type throws ClassCastException.
		return args[n] instanceof String ? ByteCodec.encodeUtf8((String)args[n]) : (byte[])args[n];
	}

	private static Integer integer(int value) {
		return new Integer(value);
	}

	private static Integer integer(boolean value) {
		// Booleans come back as 1 or 0, so jumpif can branch on them.
		return new Integer(value ? 1 : 0);
	}

	private Object call(String name, Object[] a) throws Exception {
		// The search runs from the end of names. A name not found leaves index -1, which falls to
		// the default case and throws "unknown name".
		int index = names.length - 1;
		while (index >= 0 && !names[index].equals(name)) --index;

		// Read on every call, so objects created or replaced earlier in the script are seen.
		// session is read before the switch, so a Transport.create in this same call stores the
		// new transport without changing this local.
		GameCanvas canvas = GameCanvas.instance;
		vMidlet midlet = vMidlet.instance;
		Transport session = GameCanvas.session;
		Store store = GameCanvas.resourceStore;
		switch (index) {
		case 0: canvas.stopLogo(); break;
		case 1: return integer(canvas.createBuffer(i(a, 0), i(a, 1)));
		case 2: canvas.releaseBuffer(i(a, 0)); break;
		case 3: canvas.selectBuffer(i(a, 0)); break;
		case 4: canvas.setTarget(i(a, 0)); break;
		case 5: return integer(canvas.getCurrentBuffer());
		// Some getters return their object directly rather than through integer(); the script
		// holds whatever type they produce.
		case 6: return canvas.getBufferSize(i(a, 0));
		case 7: return canvas.getScreenSize();
		case 8: canvas.waitForPaint(); break;
		case 9: canvas.flushFrame(); break;
		case 10: canvas.setColorRGB(i(a, 0), i(a, 1), i(a, 2)); break;
		case 11: canvas.setColor(i(a, 0)); break;
		case 12: canvas.setAlpha(i(a, 0)); break;
		case 13: return integer(canvas.getColor());
		case 14: canvas.drawLine(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 15: canvas.drawLines((int[])a[0]); break;
		case 16: canvas.drawArc(i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 17: canvas.drawRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 18: canvas.fillGradientRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3), flag(a, 4), i(a, 5), i(a, 6)); break;
		case 19: canvas.drawRoundRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 20: canvas.fillArc(i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 21: canvas.fillRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 22: canvas.fillRoundRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 23: canvas.fillTriangle(i(a, 0), i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 24: canvas.setFont(a[0]); break;
		case 25: return integer(canvas.getFontHeight(a[0]));
		case 26: return integer(canvas.getCurrentFontHeight());
		case 27: return integer(canvas.getCjkInkHeight());
		case 28: return integer(canvas.getDigitInkHeight());
		case 29: return integer(canvas.getLatinInkHeight());
		case 30: return integer(canvas.getStringWidth(s(a, 0)));
		// Only the first character of the text is measured.
		case 31: return integer(canvas.getCharWidth(s(a, 0).charAt(0)));
		case 32: return canvas.wrapText(s(a, 0), i(a, 1));
		case 33: canvas.drawCjkString(s(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 34: canvas.drawLatinString(s(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 35: canvas.drawDigitString(s(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 36: return canvas.getClipRect();
		case 37: canvas.resetClip(); break;
		case 38: canvas.setClipRect(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 39: canvas.intersectClip(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 40: canvas.setStrokeStyle(i(a, 0)); break;
		case 41: canvas.drawSprite((SpriteSheet)a[0], i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5)); break;
		case 42: canvas.drawSpriteTransformed((SpriteSheet)a[0], i(a, 1), i(a, 2), i(a, 3), i(a, 4), i(a, 5), i(a, 6)); break;
		case 43: canvas.drawImage(i(a, 0), i(a, 1), i(a, 2), i(a, 3)); break;
		case 44: canvas.translate(i(a, 0), i(a, 1)); break;
		case 45: return canvas.getOrigin();
		case 46: return canvas.loadResource(s(a, 0));
		case 47: return canvas.verifyHost(s(a, 0));
		case 48: GameCanvas.loadKeyMap(bytes(a, 0), i(a, 1), i(a, 2)); break;
		case 49: GameCanvas.putKeyMapping(i(a, 0), i(a, 1)); break;
		case 50: GameCanvas.setMetrics(bytes(a, 0), i(a, 1)); break;
		case 51: canvas.updateKeys(); break;
		case 52: return integer(canvas.getLastKey());
		case 53: canvas.setHistoryDepth(i(a, 0)); break;
		case 54: return integer(canvas.wasKeyPressed(i(a, 0)));
		case 55: return integer(canvas.isKeyRepeated(i(a, 0)));
		case 56: return integer(canvas.isKeyDown(i(a, 0)));
		case 57: return canvas.getPointerPressed();
		case 58: return canvas.getPointerReleased();
		case 59: return canvas.getPointerDragged();
		case 60: return integer(canvas.getMode());
		case 61: GameCanvas.loadFontData(bytes(a, 0)); break;
		case 62: vMidlet.exitApp(); break;
		case 63: midlet.showTextBox(s(a, 0), s(a, 1), i(a, 2), i(a, 3)); break;
		case 64: return midlet.awaitTextInput(flag(a, 0));
		case 65: midlet.showForm(s(a, 0), s(a, 1), s(a, 2), i(a, 3), i(a, 4)); break;
		case 66: return midlet.awaitFormInput(flag(a, 0));
		// Stores the new transport in GameCanvas.session, where later Transport calls read it, and
		// also returns it so the script can keep it in a variable.
		case 67: return GameCanvas.session = Transport.create(i(a, 0));
		case 68: session.connect(s(a, 0), i(a, 1)); break;
		case 69: return integer(session.write(bytes(a, 0)));
		case 70: return session.read();
		case 71: session.setKeepAlive(flag(a, 0)); break;
		case 72: return integer(session.getState());
		case 73: session.close(); break;
		case 74: session.setTimeout(i(a, 0)); break;
		case 75: return integer(store.write(s(a, 0), bytes(a, 1)));
		case 76: return store.read(s(a, 0));
		case 77: return integer(store.delete(s(a, 0)));
		case 78: store.evict(s(a, 0)); break;
		case 79: return integer(store.writeEntry(s(a, 0), bytes(a, 1), bytes(a, 2)));
		case 80: return store.readEntry(s(a, 0));
		case 81: return store.listKeys();
		case 82: return SoundPlayer.createPlayerFromData(bytes(a, 0), s(a, 1));
		case 83: return SoundPlayer.createPlayerFromUrl(s(a, 0));
		case 84: return SoundPlayer.createTonePlayer(bytes(a, 0));
		case 85: SoundPlayer.startPlayer((Player)a[0], i(a, 1)); break;
		case 86: return integer(SoundPlayer.playTone(i(a, 0), i(a, 1), i(a, 2)));
		case 87: return integer(SoundPlayer.setVolume((Player)a[0], i(a, 1)));
		case 88: SoundPlayer.stopPlayer((Player)a[0]); break;
		case 89: return integer(FontMetricsLoader.start());
		case 90: return integer(FontMetricsLoader.getProgress());
		case 91: return FontMetricsLoader.getMetrics();
		case 92: return ByteCodec.decodeUtf8(bytes(a, 0), i(a, 1), i(a, 2));
		case 93: return ByteCodec.encodeUtf8(s(a, 0));
		case 94: return ByteCodec.urlEncode(s(a, 0));
		case 95: return ByteCodec.crc32Bytes(bytes(a, 0), i(a, 1), i(a, 2));
		case 96: return ByteCodec.inflate(bytes(a, 0));
		case 97: return ByteCodec.inflateGzip(bytes(a, 0));
		case 98: return ByteCodec.md5(bytes(a, 0));
		case 99: return integer(((SpriteSheet)a[0]).getColumns());
		case 100: return integer(((SpriteSheet)a[0]).getTileWidth(i(a, 1)));
		case 101: return integer(((SpriteSheet)a[0]).getTileHeight(i(a, 1)));
		case 102: ((SpriteSheet)a[0]).clearTiles(i(a, 1), i(a, 2)); break;
		case 103: ((SpriteSheet)a[0]).cacheTiles(i(a, 1), i(a, 2)); break;
		case 104: ((SpriteSheet)a[0]).cacheRange(i(a, 1), i(a, 2), i(a, 3)); break;
		case 105: ((SpriteSheet)a[0]).dispose(); break;
		case 106: ((BitmapFont)a[0]).cacheGlyph(i(a, 1), i(a, 2)); break;
		case 107: ((BitmapFont)a[0]).cacheText(s(a, 1), i(a, 2)); break;
		case 108: ((BitmapFont)a[0]).clearGlyph(i(a, 1), i(a, 2)); break;
		case 109: ((BitmapFont)a[0]).clearText(s(a, 1), i(a, 2)); break;
		case 110: return integer(((BitmapFont)a[0]).charWidth(s(a, 1).charAt(0)));
		case 111: return integer(((BitmapFont)a[0]).stringWidth(s(a, 1)));
		// The third argument is narrowed to a byte, keeping only its low 8 bits.
		case 112: return integer(((BitmapFont)a[0]).addStyle(i(a, 1), (byte)i(a, 2)));
		case 113: ((BitmapFont)a[0]).setStyleColor(i(a, 1), (byte)i(a, 2), i(a, 3)); break;
		case 114: ((BitmapFont)a[0]).setStyle(i(a, 1)); break;
		case 115: ((BitmapFont)a[0]).release(); break;
		case 116: return new SpriteSheet(bytes(a, 0));
		case 117: return new BitmapFont(bytes(a, 0));
		// Goes straight to the platform Font factory; the result can be passed to
		// GameCanvas.setFont or getFontHeight, which take an untyped argument.
		case 118: return Font.getFont(i(a, 0), i(a, 1), i(a, 2));
		case 119:
			// an element of an int[], byte[] or String[]
			if (a[0] instanceof int[]) return integer(((int[])a[0])[i(a, 1)]);
			// A byte element is sign-extended to int, so 0xFF stored in a byte[] reads as -1.
			// Anything else is cast to String[]; an index out of range throws and is reported with
			// the line.
			if (a[0] instanceof byte[]) return integer(((byte[])a[0])[i(a, 1)]);
			return ((String[])a[0])[i(a, 1)];
		// Also reached when no name matched, because index is then -1.
		default: throw new IllegalArgumentException("unknown name " + name);
		}
		// Every case that breaks returns null, so assigning its result removes the variable.
		return null;
	}
}
