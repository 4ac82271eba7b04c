import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A socket to one MSN server. A reader thread parses each line into a ServerMessage and hands it
 * to the listener together with the text of the command it answers, found by transaction id.
 */
public final class MsnConnection implements Runnable
{
	public boolean connected;
	public boolean throttled;
	public ConnectionListener listener;
	public StreamConnection socket;
	public InputStream input;
	public OutputStream output;
	/** Sent command lines by transaction id, until their reply arrives. */
	public Hashtable sent = new Hashtable();
	private boolean disconnected;

	public MsnConnection(String host, Integer port, ConnectionListener listener)
	{
		this.listener = listener;
		try
		{
			// Both streams are opened before connected is set. On any failure, close() runs and
			// connected stays false, so send() does nothing.
			socket = (StreamConnection)Connector.open("socket://" + host + ":" + port.intValue());
			input = socket.openInputStream();
			output = socket.openOutputStream();
			connected = true;
			new Thread(this).start();
		}
		catch (Exception e)
		{
			close();
		}
	}

	/**
	 * Synchronized so that lines from several threads are not interleaved.
	 */
	public final synchronized void send(MsnCommand command)
	{
		if (!connected)
			return;
		String text = command.toString();
		int end = text.indexOf("\r\n");
		// Only the text before the first "\r\n" is kept, never the payload. It is stored before
		// the write so a quick reply finds it. A reused id replaces the earlier entry.
		sent.put(command.transactionNumber, text.substring(0, end));
		try
		{
			output.write(Utf8Codec.toUtf8(false, text));
			output.flush();
		}
		catch (Exception e)
		{
			close();
		}
	}

	public final void run()
	{
		LineReader reader = new LineReader(input, "UTF-8");
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				ServerMessage message;
				try
				{
					message = new ServerMessage(line);
				}
				catch (MsnException e)
				{
					continue; // unknown command: the line is skipped
				}
				// The last field of a payload line is its body length in bytes. The body is read
				// before the next line.
				if (message.hasPayload())
					message.body = reader.readBytes(Integer.parseInt(message.fields[message.fields.length - 1]));
				String command = null;
				// A line without a numeric transaction id reaches the listener with a null
				// command.
				if (message.transactionId != null)
					command = (String)sent.remove(message.transactionNumber);
				listener.handleMessage(message, command);
			}
		}
		catch (Exception e)
		{
		}
		// Reached at end of stream or on any error. The flag lets onDisconnect run only once.
		close();
		synchronized (this)
		{
			if (disconnected)
				return;
			disconnected = true;
		}
		listener.onDisconnect();
	}

	public final void close()
	{
		connected = false;
		try
		{
			if (input != null)
				input.close();
			if (output != null)
				output.close();
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
	}
}
