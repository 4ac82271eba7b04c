public interface ConnectionListener
{
    /**
     * Receives each server message along with the text of the sent command it answers.
     */
    public void handleMessage(ServerMessage message, String command);

    public void onDisconnect();
}
