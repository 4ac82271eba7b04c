import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ConnectingForm extends Form implements CommandListener
{
    // ---- fields ----
    private Gauge progressGauge;

    private boolean cancelled = false;

    /**
     * self always holds this form, so getSelf returns the same object.
     */
    private ConnectingForm self;

    // ---- constructor ----
    public ConnectingForm()
    {
        super("");
        progressGauge = new Gauge("Connecting ...", false, 100, 0);
        append(progressGauge);
        progressGauge.setValue(0);
        addCommand(UltraIM.exitCommand);
        setCommandListener(this);
        self = this;
    }


    // ---- commandAction ----
    public final void commandAction(Command cmd, Displayable d)
    {
        if(cmd == UltraIM.exitCommand)
            UltraIM.instance.notifyDestroyed();
    }

    // ---- startProgress ----
    public final void startProgress()
    {
        Thread thread = new Thread()
        {
            public final void run()
            {
                UltraIM.display.setCurrent(getSelf(ConnectingForm.this));
                int lastProgress = 0;
                int maxProgress = getGauge(ConnectingForm.this).getMaxValue();
                try
                {
                    // Every 500 ms the loop polls the connection state, read as a percentage,
                    // until it reaches the gauge maximum of 100 or cancel() is called.
                    while(lastProgress < maxProgress && !isCancelled(ConnectingForm.this))
                    {
                        sleep(500L);
                        lastProgress = MsnManager.getInstance().getProgress();
                        getGauge(ConnectingForm.this).setValue(lastProgress);
                        getGauge(ConnectingForm.this).setLabel((new StringBuffer()).append("Connecting ... ").append(String.valueOf(lastProgress)).append("%").toString());
                    }
                    // The gauge is set to full and "Connected ." both after a cancel and when an
                    // exception ends the loop.
                    getGauge(ConnectingForm.this).setValue(maxProgress);
                    getGauge(ConnectingForm.this).setLabel("Connected .");
                }
                catch(Exception e)
                {
                    getGauge(ConnectingForm.this).setValue(maxProgress);
                    getGauge(ConnectingForm.this).setLabel("Connected .");
                }
            }
        };
        thread.start();
    }

    // ---- cancel ----
    public final void cancel()
    {
        // The polling thread checks this flag before each poll.
        cancelled = true;
    }

    // ---- accessor methods ----
    public static final ConnectingForm getSelf(ConnectingForm instance)
    {
        return instance.self;
    }

    public static final Gauge getGauge(ConnectingForm instance)
    {
        return instance.progressGauge;
    }

    public static final boolean isCancelled(ConnectingForm instance)
    {
        return instance.cancelled;
    }
}
