public interface ConnectionListener
{
    /**
     * Receives each server message along with a domain string.
     */
    public void handleMessage(ServerMessage message, String domain);

    public void onDisconnect();
}
