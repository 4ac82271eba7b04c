/**
 * A failure of sign-in or of the licence check. errorCode says which step failed and serverCode
 * carries the detail: the server's error number, an HTTP status plus 10000, or a negative local
 * code.
 */
public final class MsnException extends Exception
{
	public int errorCode;
	public int serverCode;

	public MsnException()
	{
		this(0, 0);
	}

	public MsnException(int errorCode)
	{
		this(errorCode, 0);
	}

	public MsnException(int errorCode, int serverCode)
	{
		this.errorCode = errorCode;
		this.serverCode = serverCode;
	}

	/**
	 * Error codes not listed here, including 0, get the generic text.
	 */
	public final String getMessage()
	{
		switch (errorCode)
		{
			case 3:
				if (serverCode == 401)
					return "Sign-in failed: wrong e-mail or password.";
				if (serverCode == -200)
					return "Sign-in failed: unable to reach the MSN server.";
				if (serverCode == -101)
					return "Sign-in failed: the sign-in service failed.";
				return "Sign-in failed (" + serverCode + ").";
			case 5:
				return "Trial expired, please buy a license at http://www.shop.example.";
			case 6:
				return "The registration key is invalid.";
			case 7:
				return "This license is bound to another MSN account.";
			case 8:
				return "The license was refused.";
			case 9:
				if (serverCode == -3)
					return "Unable to connect to the license server.";
				// The HTTP status is carried as status plus 10000, so 10404 shows "HTTP 404".
				if (serverCode >= 10000)
					return "The license server refused the request (HTTP " + (serverCode - 10000) + ").";
				return "License check failed (" + serverCode + ").";
			default:
				return "Unexpected server reply.";
		}
	}
}
