/*
 * Exchanges int length-prefixed byte messages over a socket. openConnection must succeed before
 * run, which reads frames into receiveQueue while state is 2; write sends one frame. Any read
 * failure ends the loop, closes the connection and resets state to 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends ConnectionThread
{
	private SocketConnection	connection;

	public boolean openConnection()
	{
		try
		{
			// The connection is stored both in the superclass field and in this typed field.
			super.connection = connection = (SocketConnection) Connector.open("socket://" + address + ":" + port,
					Connector.READ_WRITE, true);

			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();

			return true;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	public void run()
	{
		state = 2;
		running = true;

		try
		{
			// Queue length-prefixed messages while the state stays 2
			while (state == 2)
			{
				int length;
				byte[] message;

				// A zero length is read and skipped without queuing anything; the outer loop then
				// yields and keeps reading.
				while ((length = input.readInt()) != 0)
				{
					message = readMessage(length);
					receiveQueue.addElement(message);
				}

				Thread.yield();
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		close();

		state = 0;
		running = false;
	}

	// Reads a message of the given length, growing the buffer as data arrives
	private byte[] readMessage(final int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid message length: " + length);

		// Reads at most 4096 bytes at a time, so a large declared length is not allocated up
		// front; a length of 10000 is read as 4096, 4096 and 1808.
		final byte[] chunk = new byte[Math.min(length, 4096)];
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0)
		{
			final int count = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, count);
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}

	public boolean write(final byte[] message)
	{
		try
		{
			output.writeInt(message.length);
			output.write(message);
			output.flush();
		}
		catch (final Exception e)
		{
			close();

			return false;
		}

		return true;
	}

}
