/*
 * Sends binary messages over HTTP GET and packs each one into a request header instead of a body.
 * beginRequest opens a connection and starts a buffer with the session id and an opcode. Anything
 * written to output joins that buffer until sendRequest encodes it into the header and opens the
 * reply as input. In mode 3 the request goes to serverAddress and names the real host:port in
 * X-Online-Host.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTransport extends ConnectionThread
{
  public HttpConnection connection;
  public String url;
  public String onlineHost;
  public static String serverAddress = "10.0.0.172:80";
  public ByteArrayOutputStream payload = null;
  public int mode;
  public int sessionId = 0;
  
  public HttpTransport(int type)
  {
    mode = type;
  }
  
  public boolean openConnection()
  {
    String targetAddress = this.address + ":" + port;
    
    // mode 3 goes through the proxy at serverAddress
    if(3 == mode)
    {
      this.onlineHost = targetAddress;
      this.url = "http://" + serverAddress;
    }
    else
    {
      this.url = "http://" + targetAddress;
    }
    
    try
    {
      beginRequest(64206);
      sendRequest();
      // sessionId starts at 0, so this first request carries 0; the first int of the reply becomes
      // the id that every later beginRequest writes.
      sessionId = input.readInt();
      closeConnection();
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      closeStreams();
      return false;
    }
  }
  
  public void openHttpConnection() throws Exception
  {
      // Also held as ConnectionThread's connection, which closeStreams closes.
      super.connection = connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
      connection.setRequestMethod(HttpConnection.GET);
      
      if(3 == mode)
      {
        connection.setRequestProperty("X-Online-Host", onlineHost);
      }
  }
  
  public void closeStream() throws IOException
  {
    super.closeStreams();
  }
  
  public void sendKeepAlive() throws Exception
  {
    beginRequest(2989);
  }
  
  // hex-encodes the payload using the letters 'A'..'P'
  public String getEncodedPayload() throws IOException
  {
    output.flush();
    output.close();
    byte[] payloadBytes = payload.toByteArray();
    payload.close();
    // Clearing payload means each beginRequest supports exactly one sendRequest, because a second
    // call would reach the null buffer.
    payload = null;
    // Each input byte becomes two output bytes, one letter per nibble. The & 0xf removes sign
    // extension, so byte 0x3F becomes DP and -1 becomes PP.
    byte[] encodedPayload = new byte[payloadBytes.length << 1];
    int index = 0;
    
    for(int i = 0; i < payloadBytes.length; ++i)
    {
      encodedPayload[index++] = (byte)(((payloadBytes[i] >> 4) & 0xf) + 'A');
      encodedPayload[index++] = (byte)((payloadBytes[i] & 0xf) + 'A');
    }
    
    return new String(encodedPayload);
  }
  
  public void sendRequest() throws Exception
  {
    connection.setRequestProperty("WANPAI-DATA", getEncodedPayload());
    connection.getResponseCode();
    input = connection.openDataInputStream();
  }
  
  
  public void closeConnection() throws IOException
  {
    closeStream();
  }
  
  public void beginRequest(int opcode) throws Exception
  {
    openHttpConnection();
    
    if(payload != null)
    {
      try
      {
        payload.close();
        payload = null;
      }
      catch(Exception exIgnore) {}
    }
    
    payload = new ByteArrayOutputStream(128);
    output = new DataOutputStream(payload);
    output.writeInt(sessionId);
    output.writeInt(opcode);
  }
  
  public void flushSendQueue() throws Exception
  {
    sendKeepAlive();
    super.flushSendQueue();
  }
  
  /**
   * Each read sends the pending request, lets the inherited reader consume the reply, then closes
   * it, so each read is one HTTP round trip.
   */
  public void readIncoming() throws Exception
  {
    sendRequest();
    super.readIncoming();
    closeConnection();
  }
}
