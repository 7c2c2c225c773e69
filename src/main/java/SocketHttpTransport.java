/*
 * Speaks HTTP by hand over one persistent socket to serverAddress instead of opening an
 * HttpConnection per request. It inherits mode 3 and the payload encoding, writes each request's
 * headers itself, and parses the status and body off the socket. It then gives the body to the
 * inherited reader as an in-memory stream. The socket opens once in openConnection and stays open
 * until closeStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketHttpTransport extends HttpTransport
{
  private SocketConnection connection;
  private DataInputStream socketInput;
  private DataOutputStream socketOutput;
  
  public SocketHttpTransport()
  {
    super(3);
  }
  
  public boolean openConnection()
  {
    try
    {
      connection = (SocketConnection)Connector.open("socket://" + serverAddress, Connector.READ_WRITE, true);
      socketInput = connection.openDataInputStream();
      socketOutput = connection.openDataOutputStream();
      // The socket must exist before the parent runs its session-id exchange, because that
      // exchange's sendRequest writes to socketOutput.
      return super.openConnection();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }
  
  private void writeString(String value)
    throws IOException
  {
    socketOutput.write(value.getBytes());
  }
  
  /**
   * Left empty because requests go over the already-open socket, even though beginRequest still
   * calls this for every request.
   */
  public void openHttpConnection() throws Exception
  {
  }
  
  public void closeConnection()
  {
    // Only the in-memory reply stream is closed, which leaves the socket open for the next
    // request.
    try
    {
      input.close();
    }
    catch(IOException exIgnore) {}
  }
  
  // Closing the transport also releases the socket that its requests share.
  public void closeStreams()
  {
    super.closeStreams();
    try
    {
      socketInput.close();
      socketOutput.close();
      connection.close();
    }
    catch(Exception exIgnore) {}
  }
  
  private void readBytes(ByteArrayOutputStream out, int length) throws IOException
  {
    if(length < 0)
    {
      throw new IOException("invalid length: " + length);
    }
    
    // The block is capped at 1024 bytes and floored at 1, so a 3000-byte length needs at least
    // three reads and a zero length reads nothing.
    byte[] block = new byte[Math.max(1, Math.min(length, 1024))];
    int remaining = length;
    
    while(remaining > 0)
    {
      int count = socketInput.read(block, 0, Math.min(remaining, block.length));
      
      if(count < 0)
      {
        throw new EOFException();
      }
      
      out.write(block, 0, count);
      remaining -= count;
    }
  }
  
  private byte[] readChunkedBody() throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    StringBuffer buffer = new StringBuffer();
    
    while(true)
    {
      buffer.append((char)socketInput.readUnsignedByte());
      
      if(buffer.charAt(buffer.length() - 1) == '\r')
      {
        buffer.append((char)socketInput.readUnsignedByte()); // sucks the \n
        // The size line is hexadecimal: a line of 1a followed by CR LF trims to 1a and gives a
        // 26-byte chunk.
        int chunkSize = Integer.valueOf(buffer.toString().trim(), 16).intValue();
        
        if(chunkSize == 0) // end of stream
        {
          break;
        }
        
        readBytes(body, chunkSize);
        socketInput.read(); // \r after the chunk data
        socketInput.read(); // \n after the chunk data
        buffer.setLength(0);
      }
    }
    
    body.flush();
    body.close();
    return body.toByteArray();
  }

  public void sendRequest() throws Exception
  {
    writeString("GET / HTTP/1.1\r\n");
    writeString("X-Online-Host: " + onlineHost + "\r\n");
    writeString("User-Agent: Nokia/6600 MIDP2/CLDC1.0\r\n");
    writeString("Host: " + serverAddress + "\r\n");
    writeString("WANPAI-DATA: " + getEncodedPayload() + "\r\n");
    writeString("Connection: Keep-Alive\r\n");
    writeString("\r\n");
    socketOutput.flush();
    
    StringBuffer responseHeaderBuffer = new StringBuffer();
    while(true)
    {
      // Reads byte by byte until one CR LF is followed directly by another, which is the blank
      // line that ends the headers. Each CR pulls in the next two characters to test for this.
      responseHeaderBuffer.append((char)socketInput.readUnsignedByte());
      
      if(responseHeaderBuffer.charAt(responseHeaderBuffer.length() - 1) == '\r')
      {
        responseHeaderBuffer.append((char)socketInput.readUnsignedByte()); // \n
        responseHeaderBuffer.append((char)socketInput.readUnsignedByte()); // first char of the next line
        
        if(responseHeaderBuffer.charAt(responseHeaderBuffer.length() - 1) == '\r')
        {
          responseHeaderBuffer.append((char)socketInput.readUnsignedByte()); // \n
          break; // end of headers
        }
      }
    }
    
    // Lowercasing lets the content-length search match any capitalisation, and it also lowercases
    // the error text.
    String responseHeader = responseHeaderBuffer.toString().toLowerCase();
    
    // skip ahead past space after "HTTP/1.x", then past multiple spaces, if any
    int statusStart;
    int cursor;
    // For http/1.1 200 ok, statusStart and cursor both start at 9, then cursor moves to the next
    // space at 12, and the loop stops with 200 between them.
    for(statusStart = cursor = responseHeader.indexOf(" ") + 1; cursor - statusStart <= 1; statusStart = cursor, cursor = responseHeader.indexOf(" ", statusStart)) {}
    
    int statusCode = Integer.valueOf(responseHeader.substring(statusStart, cursor).trim()).intValue();
    
    if(statusCode != 200) // HTTP_OK
    {
      String errorMessage = "";
      int crPos = responseHeader.indexOf('\r');
      
      if(crPos != -1)
      {
        // The message is the reason phrase after the status code, up to the end of the status
        // line.
        errorMessage = responseHeader.substring(cursor, crPos).trim();
      }
      
      throw new IOException(errorMessage);
    }
    
    int contentLengthPos = responseHeader.indexOf("content-length");
    byte[] responseBody;
    
    if(contentLengthPos != -1)
    {
      int colonPos = responseHeader.indexOf(":", contentLengthPos);
      int lineEnd = responseHeader.indexOf("\r\n", contentLengthPos);
      ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
      // For a header content-length: 12, the text between the colon and the line end is trimmed
      // and exactly 12 bytes are read.
      readBytes(bodyBuffer, Integer.valueOf(responseHeader.substring(colonPos + 1, lineEnd).trim()).intValue());
      responseBody = bodyBuffer.toByteArray();
    }
    else
    {
      responseBody = readChunkedBody();
    }
    
    ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
    // Because the whole body is buffered first, the inherited reader reads from memory and
    // closeConnection can close input without touching the socket.
    input = new DataInputStream(bais);
  }
}
