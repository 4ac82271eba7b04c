/*
 * Reads from a byte stream either one line at a time, decoded with the platform default or as
 * UTF-8, or as a block of an exact byte length.
 */
import java.io.IOException;
import java.io.InputStream;

public final class LineReader
{
    public InputStream input;
    public String encoding = "";

    public LineReader(InputStream input, String enc)
    {
        this.input = input;
        this.encoding = enc;
    }

    public LineReader(InputStream input)
    {
        this(input, "");
    }

    // reads up to '\n'; null on end of stream or error, "err" if the line is too long
    public final String readLine()
    {
        // A line is capped at 800 bytes; the '\n' is dropped but a preceding '\r' is kept. A last
        // line with no '\n' returns null and its bytes are not returned.
        String retStr = null;
        byte buf[] = new byte[800];
        int c = 0;
        int curPos = 0;

        try
        {
            for(curPos = 0; curPos < buf.length; curPos++)
            {
                c = input.read();
                if(c == '\n' || c == -1)
                    break;
                buf[curPos] = (byte)c;
            }

        } catch(IOException e)
        {
            return null;
        }
        if(c == -1)
            return null;
        if(curPos == buf.length)
            return "err";
        // Any non-empty encoding selects Utf8Codec, whatever name was given.
        if(encoding.equals(""))
            retStr = new String(buf, 0, curPos);
        else
            retStr = Utf8Codec.fromUtf8(buf, 0, curPos);
        return retStr;
    }

    public final byte[] readBytes(int len)
            throws IOException
    {
        if(len <= 0)
            return null;
        byte buf[] = new byte[len];
        int readCount = 0;
        int ret = 0;
        try
        {
            // read may return fewer bytes than asked, so this loops until len bytes arrive; a
            // stream that ends early gives null instead of a partial array.
            for(readCount = 0; readCount < len;)
            {
                ret = input.read(buf, readCount, len - readCount);
                if(ret == -1)
                    return null;
                readCount += ret;
            }

        }
        catch(IOException e)
        {
            throw e;
        }
        return buf;
    }
}
