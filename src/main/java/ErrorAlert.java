/*
 * Shows a fatal error in an alert with no timeout, and its only command, Exit, ends the app
 * through vMidlet.exitApp.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ErrorAlert implements CommandListener
{
  public Alert alert = new Alert("错误");
  
  public ErrorAlert()
  {
    alert.setType(AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    alert.setCommandListener(this);
    alert.addCommand(new Command("退出", Command.EXIT, 1));
  }

  public void commandAction(Command cmd, Displayable disp)
  {
    vMidlet.exitApp();
  }
  
  public void showError(String errorMessage)
  {
    // vMidlet.game is closed before the alert is shown, and the alert then stays until Exit is
    // chosen.
    vMidlet.game.close();
    alert.setString(errorMessage);
    vMidlet.display.setCurrent(alert);
  }
}
