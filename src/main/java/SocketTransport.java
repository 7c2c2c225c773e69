import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public class SocketTransport extends ConnectionThread
{
  public SocketConnection connection;
  
  public SocketTransport()
  {
  }
  
  public boolean openConnection()
  {
    try
    {
      super.connection = connection = (SocketConnection)Connector.open("socket://" + this.address + ":" + port, Connector.READ_WRITE, true);
      input = ((InputConnection)connection).openDataInputStream();
      output = ((OutputConnection)connection).openDataOutputStream();
      return true;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }
}
