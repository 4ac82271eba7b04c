public interface ConnectionListener
{
    /**
     * Receives each server message along with a domain string.
     */
    public void handle(ServerMessage message, String domain);

    public void dismiss();
}
