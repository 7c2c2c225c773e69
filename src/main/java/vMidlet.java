/*
 * Runs the game's lifecycle and its modal text prompts. The first startApp takes the server
 * address from the Server-Address property, shows a new GameCanvas, waits for its logo and then
 * runs the "/main" script; later calls only show the canvas again. showTextBox or showForm clears
 * the shared result and shows a screen with OK and cancel; commandAction fills result, returns to
 * the game and wakes threads waiting on that screen. awaitTextInput and awaitFormInput then wait
 * or poll for result and take down the screen once it is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class vMidlet extends MIDlet implements CommandListener {
	public static GameCanvas game;
	public static vMidlet instance;
	public static Display display;

	private TextBox textBox = null;
	private Form form;
	private List list;
	private int selectedIndex;
	private final static Command okCommand = new Command("确定",Command.OK,1);
        private final static Command cancelCommand = new Command("取消",Command.CANCEL,1);
	private Object result=null;
	private TextField textField;
	private String hint;

	public vMidlet() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public void pauseApp() {
		game.hidden=true;
		game.flushFrame();
	}

	public void startApp() {
		if (null==game) {
			String serverAddress = getAppProperty("Server-Address");
			if (null!=serverAddress) HttpTransport.serverAddress = serverAddress;
			display.setCurrent(game=new GameCanvas());
			// The script must not start before the canvas has drawn its logo, so the loop below
			// yields until the canvas sets logoDrawn.
			game.repaint();
			while (!game.logoDrawn) Thread.yield();
			ScriptThread.runResource("/main");
		}
		else Display.getDisplay(this).setCurrent(game);
	}

	public void destroyApp(boolean flag) {
		try {
			if (null!=game) {
				// The session is closed before the last frame is flushed; any exception during
				// shutdown is ignored and leaves game as it was.
				if (null!=GameCanvas.session)	GameCanvas.session.close();

				game.flushFrame();
			}
			game=null;
		}
		catch (Exception e) {	} //ignore
	}

	public static void exitApp() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	public void commandAction(Command command, Displayable disp) {
		// A list choice only records its index and leaves result unchanged.
		if (disp==list) selectedIndex=list.getSelectedIndex();
		else {
			if (command == okCommand) result = (disp==textBox) ? textBox.getString() : textField.getString();
			else result =new Integer(0);
			if (result==null) result="";
		}

		Display.getDisplay(this).setCurrent(game);
		// The waiting methods lock the same TextBox or Form object, so notifying disp ends their
		// wait.
		synchronized (disp) { disp.notifyAll(); } //wakes the thread waiting for input
	}

	public void showTextBox(String windowTitle, String contentHint, int maxChars, int attribFlags) {
		hint = contentHint;
		result = null;
		textBox = new TextBox(windowTitle, hint, maxChars, attribFlags);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
		Display.getDisplay(this).setCurrent(textBox);
	}

	public Object awaitTextInput(boolean asyncCall) {
		// A pending text box takes priority; otherwise the call is handled as form input.
		if (textBox!=null) {
			// When asyncCall is true, this blocks until the user has answered, which may be before
			// this call. Otherwise it returns null until the user has answered.
			if (asyncCall) {
				synchronized (textBox) {
					try {
						while (result==null) textBox.wait();
					}
					catch (Exception e) {
					}
				}
			}

			if (result!=null && textBox!=null) {
				textBox.removeCommand(okCommand);
				textBox.removeCommand(cancelCommand);
				textBox = null;
			}
			return result;
		}
		else return awaitFormInput(asyncCall);
	}

	public void showForm(String windowTitle, String contentHint, String contentTitle, int maxChars, int attribFlags) {
		form = new Form(windowTitle);
		hint = contentTitle;
		result = null;
		textField = new TextField(contentHint, contentTitle, maxChars, attribFlags);
		form.append(textField);
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public Object awaitFormInput(boolean asyncCall) {
		if (asyncCall) {
			synchronized (form) {
				try {
					while (result==null) form.wait(); //wait for user input
				}
				catch (Exception e) {
				}
			}
		}

		// The form is emptied and dropped only after an answer, so polling before then leaves it
		// on screen.
		if (result!=null && form!=null) {
			while (form.size()>0) form.delete(0);
			form.removeCommand(okCommand);
			form.removeCommand(cancelCommand);
			textField=null;
			form=null;
		}
		return result;
	}
}
