/*
 * Shows a connection progress form whose gauge follows the progress MsnManager reports.
 * startProgress starts a thread that displays the form and polls that progress every half second
 * until it reaches the gauge maximum of 100 or cancel() is called. The gauge then ends full and
 * labelled as connected, which also happens after a cancel or an error. The exit command ends the
 * whole MIDlet.
 */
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

    // ---- constructor ----
    public ConnectingForm()
    {
        super("");
        progressGauge = new Gauge("Connecting ...", false, 100, 0);
        append(progressGauge);
        progressGauge.setValue(0);
        addCommand(UltraIM.exitCommand);
        setCommandListener(this);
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
                UltraIM.display.setCurrent(ConnectingForm.this);
                int lastProgress = 0;
                int maxProgress = progressGauge.getMaxValue();
                try
                {
                    // cancelled is set by cancel() from another thread and checked only here, so a
                    // cancel takes effect after the current sleep and update.
                    while(lastProgress < maxProgress && !cancelled)
                    {
                        sleep(500L);
                        lastProgress = MsnManager.getInstance().getProgress();
                        progressGauge.setValue(lastProgress);
                        progressGauge.setLabel("Connecting ... " + lastProgress + "%");
                    }
                    progressGauge.setValue(maxProgress);
                    progressGauge.setLabel("Connected .");
                }
                catch(Exception e)
                {
                    // An interrupted sleep or a failed progress read still leaves the gauge full
                    // and labelled as connected.
                    progressGauge.setValue(maxProgress);
                    progressGauge.setLabel("Connected .");
                }
            }
        };
        thread.start();
    }

    // ---- cancel ----
    public final void cancel()
    {
        cancelled = true;
    }
}
