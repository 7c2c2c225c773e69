/**
 * Declares the abstract transport operations; create maps id 0 to SocketClient, 1 to
 * SocketTransport, 4 to SocketHttpTransport, and any other id to an HttpTransport whose mode is
 * that id.
 */
public abstract class Transport
{
  public abstract void connect(String ip, int port);
  public abstract boolean write(byte[] stream);
  public abstract byte[] read();
  public abstract void setKeepAlive(boolean keepAlive);
  public abstract int getState();
  public abstract void close();
  public abstract void setTimeout(int millis);
  
  public static Transport create(int id)
  {
    if(0 == id)      return new SocketClient();
    if(1 == id)      return new SocketTransport();
    if(4 == id)      return new SocketHttpTransport();
    
    return new HttpTransport(id);
  }
}
