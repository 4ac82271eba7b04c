import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Passport 1.4 sign-in: trades the account and the server's challenge for a ticket.
 */
public final class PassportAuth
{
	/**
	 * @return {port, ticket}, {port, "401"} when the account or password is wrong, or null when
	 *         the sign-in service fails
	 */
	public static final String[] passportLogin(String user, String password, String challenge, int port)
	{
		// port is not used for the request; it is returned as the first element.
		String url = "http://login.live.com/login2.srf";
		HttpConnection conn = null;
		try
		{
			// a redirect is followed to its Location
			for (int i = 0; i < 5; i++)
			{
				// At most five requests are made. After five redirects in a row the result is
				// null.
				conn = (HttpConnection)Connector.open(url);
				conn.setRequestMethod(HttpConnection.GET);
				// User and password are URL-encoded so that commas or '=' in them do not split the
				// header fields. The challenge is appended as given.
				conn.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,OrgURL=http%3A%2F%2Fmessenger%2Emsn%2Ecom,sign-in="
						+ UrlCodec.encode(user, 0) + ",pwd=" + UrlCodec.encode(password, 0) + "," + challenge);
				int code = conn.getResponseCode();
				if (code == HttpConnection.HTTP_MOVED_TEMP)
				{
					url = conn.getHeaderField("Location");
					conn.close();
					conn = null;
					continue;
				}
				if (code == HttpConnection.HTTP_UNAUTHORIZED)
					return new String[]{String.valueOf(port), "401"};
				if (code != HttpConnection.HTTP_OK)
					return null;
				String info = conn.getHeaderField("Authentication-Info");
				// "from-PP='" is 9 characters long, so start is the first character of the ticket,
				// which ends at the next quote. A missing header throws, and the result is null.
				int start = info.indexOf("from-PP='") + 9;
				return new String[]{String.valueOf(port), info.substring(start, info.indexOf('\'', start))};
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Closes the last connection, also after a return.
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}
}
