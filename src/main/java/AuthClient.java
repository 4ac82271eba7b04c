/*
 * Sends GET requests to one fixed authentication servlet, building the query from whichever
 * parameters are non-null. sendAuthRequest reads the HTTP status and the "aaa" response header,
 * then either returns a value taken from that header or turns a short status value into an
 * MsnException. reportError and reportNumber send one-way reports and ignore both the response and
 * any failure. Each method opens its own HttpConnection and closes it in a finally block, so no
 * state is shared between calls.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AuthClient
{
    /**
     * Returns the "aaa" header when it is longer than three characters, otherwise "0". Only paramC
     * is URL-encoded; the other values go into the query as given. Statuses 4 to 8 always throw.
     * When throwOnFailure is false, a non-200 reply, status 10 and any other error all fall
     * through to the "0" result.
     */
    public static final String sendAuthRequest(String paramC, String paramA, String paramB, String paramD, boolean throwOnFailure) throws MsnException
    {
        HttpConnection conn = null;
        String filename = "0";

        StringBuffer query = new StringBuffer();
        if(paramA != null)
            query.append((new StringBuffer()).append("a=").append(paramA).append("&").toString());
        if(paramB != null)
            query.append((new StringBuffer()).append("b=").append(paramB).append("&").toString());
        if(paramC != null)
            query.append((new StringBuffer()).append("c=").append(UrlCodec.encode(paramC, 0)).append("&").toString());
        if(paramD != null)
            query.append((new StringBuffer()).append("d=").append(paramD).toString());

        // Each of a, b and c is followed by '&', so a query without d ends in one; e.g. only a and
        // b give "a=x&b=y&", which is trimmed here to "a=x&b=y". With no parameters the query
        // stays empty and the URL ends in '?'.
        String queryStr = query.toString();
        int len = queryStr.length();
        if(len > 0)
        {
            int idx = queryStr.lastIndexOf('&');
            if(idx == len - 1)
                queryStr = queryStr.substring(0, len - 1);
        }

        try
        {
            conn = (HttpConnection)Connector.open((new StringBuffer()).append("http://www.imservice.example/servlets/AuthenS?").append(queryStr).toString());
            int resCode = conn.getResponseCode();
            // A non-200 status is folded into the error code by adding 10000, e.g. 404 becomes
            // 10404.
            if(resCode == 200)
            {
                // A missing header makes trim throw, and a short non-numeric header makes parseInt
                // throw; both end in the generic catch below.
                String header = conn.getHeaderField("aaa").trim();
                int field = 0;
                if(header.length() <= 3)
                {
                    // short values are status codes
                    field = Integer.parseInt(header);
                    // Values not listed, such as 1 or 9, leave the result at "0".
                    switch(field)
                    {
                        case 4:
                            throw new MsnException(9, -4);

                        case 5:
                            throw new MsnException(5);

                        case 6:
                            throw new MsnException(6);

                        case 7:
                            throw new MsnException(7);

                        case 8:
                            throw new MsnException(8);

                        case 10:
                            if(throwOnFailure)
                                throw new MsnException(9, -10);
                            break;

                        default:
                            break;
                    }
                } else
                {
                    filename = header;
                }
            } else
            if(throwOnFailure)
                throw new MsnException(9, resCode + 10000);
        }
        catch(MsnException e)
        {
            // Rethrown unchanged so the specific codes set above never reach the next handler and
            // become -3.
            throw e;
        }
        catch(Exception e)
        {
            // Connection, I/O and parse errors become code -3 only when the caller asked for
            // failures to be thrown.
            if(throwOnFailure)
                throw new MsnException(9, -3);
        }
        finally
        {
            try
            {
                if(conn != null)
                {
                    conn.close();
                    conn = null;
                }
            }
            catch(Exception e) { }
        }

        return filename;
    }

    /**
     * Sends an "a=ERR<num>" report with id as given and gov URL-encoded; every error is swallowed,
     * so a failed report never reaches the caller.
     */
    public static final void reportError(int num, String id, String gov)
    {
        HttpConnection conn = null;
        StringBuffer strBld = new StringBuffer();
        strBld.append("a=ERR").append(num).append("&b=").append(id);
        strBld.append("&c=").append(UrlCodec.encode(gov, 0));
        String query = strBld.toString();
        try
        {
            conn = (HttpConnection)Connector.open((new StringBuffer()).append("http://www.imservice.example/servlets/AuthenS?").append(query).toString());
            // Reading the response code makes the connection send the request; the code itself is
            // discarded.
            conn.getResponseCode();
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                if(conn != null)
                {
                    conn.close();
                    conn = null;
                }
            }
            catch(IOException e) { }
        }
    }

    /**
     * Same one-way request as reportError, but tagged "a=NUM<num>", with num2 URL-encoded.
     */
    public static final void reportNumber(int num, String id, String num2)
    {
        HttpConnection conn = null;
        StringBuffer query = new StringBuffer();
        query.append("a=NUM").append(num).append("&b=").append(id);
        query.append("&c=").append(UrlCodec.encode(num2, 0));
        String url = query.toString();
        try
        {
            conn = (HttpConnection)Connector.open((new StringBuffer()).append("http://www.imservice.example/servlets/AuthenS?").append(url).toString());
            conn.getResponseCode();
        }
        catch(Exception e) { }
        finally
        {
            try
            {
                if(conn != null)
                {
                    conn.close();
                    conn = null;
                }
            }
            catch(IOException e) { }
        }
    }
}
