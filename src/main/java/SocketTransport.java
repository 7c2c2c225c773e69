/*
 * Opens a raw TCP socket to address:port and hands its data streams directly to the inherited
 * input and output, returning false with a printed stack trace if opening fails.
 */
import javax.microedition.io.Connector;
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
      input = connection.openDataInputStream();
      output = connection.openDataOutputStream();
      return true;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }
}
