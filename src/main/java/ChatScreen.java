/*
 * Draws one shared conversation canvas in two modes: live mode renders the rows held in a
 * Conversation's message Vector, and history mode renders entries read back from a record store.
 * Each row is a list of segment strings that drawRow parses into positioned text or emoticon
 * images, and paint lays rows under a status bar, adding a scroll bar when rows are hidden.
 * setMode swaps the command set and drops the data of the mode being left, so conversation and
 * messages must be set again before a live paint. saveHistory writes the live rows in the same
 * text layout that loadHistory parses, and keeps an index in the "UltraIM1" store.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * ChatScreen - canvas showing a live conversation or a saved chat history.
 */
public final class ChatScreen extends Canvas implements CommandListener
{
    // ---- single instance ----
    public static ChatScreen instance;

    // ---- fields ----
    public Font font;
    public Font boldFont;
    /**
     * Read once when the instance is built; sizeChanged refreshes it.
     */
    public int width = getWidth();
    public int height;
    public int textWidth = width - 10;
    /**
     * The taller of the small system font and the emoticon image height, so an image row never
     * overlaps the row below.
     */
    public int lineHeight;
    /**
     * Body rows that fit below the status bar, which takes the top row of the height.
     */
    public int linesPerPage;
    public int scrollLimit;      //max lines kept by Conversation
    /**
     * Screen row where the body starts; row 0 holds the status bar.
     */
    public int firstRow;
    public Vector messages;      //Vector of Vector of message strings from Conversation
    public String statusLine;     //status bar content

    public Hashtable images;
    public String recipient;  //recipient display name
    /**
     * Index of the first message or history entry on screen; paint draws downward from here.
     */
    public int scrollPos;
    /**
     * Both flags are static, and paint sets each back to true after skipping its part.
     */
    public static boolean showStatus = true;    //false skips the status bar for one paint
    public static boolean showBody = true;      //false skips the body for one paint
    public Conversation conversation;
    public int mode;             //0=live chat, 1=history view
    /**
     * In history mode this is the entry count read from the store rather than a Vector size.
     */
    public int messageCount;     //number of messages
    public Displayable returnScreen; //screen to return to from history
    public String historyLines[]; //saved history entries, segments separated by \r

    // ---- constructor ----
    public ChatScreen()
    {
        height = getHeight();
        // drawRow looks image keys up in this table taken from EmoticonPicker.
        images = EmoticonPicker.getInstance().emoticonImages;

        // initFonts must run before the division below, which would otherwise divide by a zero
        // lineHeight.
        initFonts();

        // E.g. height 320 and lineHeight 16 give 320 / 16 - 1 = 19 rows; scrollLimit is then 190,
        // capped to 100.
        linesPerPage = (int)height / lineHeight - 1;
        scrollLimit = linesPerPage * 10;
        if(scrollLimit > 100)
            scrollLimit = 100;

        firstRow = 1;
        mode = 0;

        addCommand(UltraIM.backCommand);
        addCommand(UltraIM.composeCommand);
        addCommand(UltraIM.conversationsCommand);
        addCommand(UltraIM.participantsCommand);
        addCommand(UltraIM.inviteCommand);
        addCommand(UltraIM.saveChatCommand);
        addCommand(UltraIM.closeConvCommand);
        setCommandListener(this);
    }

    // ---- init fonts ----
    public final void initFonts()
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight = font.getHeight();
        int imgHeight = EmoticonPicker.getInstance().imageHeight;
        if(fontHeight >= imgHeight)
            lineHeight = fontHeight;
        else
            lineHeight = imgHeight;
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    // ---- singleton ----
    public static final ChatScreen getInstance()
    {
        if(instance == null)
            instance = new ChatScreen();
        return instance;
    }

    // ---- toggle live/history ----
    public final void setMode(int newMode)
    {
        if(mode == newMode)
            return;

        // Only the mode being left loses its data: live mode drops messages and conversation,
        // history mode drops historyLines.
        if(mode == 0)
        {
            // leaving live chat mode
            removeCommand(UltraIM.backCommand);
            removeCommand(UltraIM.composeCommand);
            removeCommand(UltraIM.conversationsCommand);
            removeCommand(UltraIM.participantsCommand);
            removeCommand(UltraIM.inviteCommand);
            removeCommand(UltraIM.saveChatCommand);
            removeCommand(UltraIM.closeConvCommand);
            addCommand(UltraIM.okCommand);
            setCommandListener(this);
            messages = null;
            conversation = null;
            mode = newMode;
        } else
        {
            // leaving history mode
            removeCommand(UltraIM.okCommand);
            addCommand(UltraIM.backCommand);
            addCommand(UltraIM.composeCommand);
            addCommand(UltraIM.conversationsCommand);
            addCommand(UltraIM.participantsCommand);
            addCommand(UltraIM.inviteCommand);
            addCommand(UltraIM.saveChatCommand);
            addCommand(UltraIM.closeConvCommand);
            setCommandListener(this);
            historyLines = null;
            mode = newMode;
        }
    }

    // ---- load history view from the record store named storeName ----
    public final void loadHistory(Displayable returnTo, String storeName, String statusBar)
    {
        returnScreen = returnTo;
        String savedData = null;
        RecordStore recordStore = null;
        try
        {
            // The store is opened without creating it, so an unknown storeName throws and the catch
            // leaves savedData null, which shows the error alert.
            recordStore = RecordStore.openRecordStore(storeName, false);
            // Only record 1 is read, which is where saveHistory writes the whole chat.
            byte record[] = recordStore.getRecord(1);
            savedData = Utf8Codec.fromUtf8(record, 0, record.length);
        }
        catch(Exception e) { }
        finally
        {
            MainMenu.closeStore(recordStore);
        }

        if(savedData == null || savedData.length() == 0)
        {
            Alert alert = new Alert("", "Display history error", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            UltraIM.display.setCurrent(alert);
            return;
        }

        // Switching mode here clears any live messages and conversation before the history data
        // replaces them.
        setMode(1); //switch to history mode
        statusLine = statusBar;
        // Layout is a count line, then each entry ended by "\r\n", with segments inside an entry
        // separated by '\r'; e.g. "2\r\n5,1,hi\r\n5,2,yo\rI,30,k\r\n" yields the entries "5,1,hi"
        // and "5,2,yo\rI,30,k".
        int offset = savedData.indexOf("\r\n");
        int numLines = Integer.parseInt(savedData.substring(0, offset));
        messageCount = numLines;
        historyLines = new String[numLines];

        //split history data lines into historyLines[]
        String chunk;
        for(int i = 0; i < numLines; i++)
        {
            int start = offset + 2;
            offset = savedData.indexOf("\r\n", start);
            chunk = savedData.substring(start, offset);
            historyLines[i] = chunk;
        }

        // History opens at its first entry, unlike setMessages, which scrolls to the end.
        scrollPos = 0;
        UltraIM.display.setCurrent(this);
    }

    // ---- set messages from Conversation ----
    public final void setMessages(Vector vec)
    {
        // A null Vector keeps the current rows.
        if(vec == null)
            return;
        messages = vec;
        messageCount = vec.size();
        scrollPos = 0;
        // Scrolls so the newest rows fill the last page; e.g. 25 rows with 19 per page start at
        // scrollPos 6.
        if(messageCount > linesPerPage)
            scrollPos = messageCount - linesPerPage;
    }

    // ---- set status bar ----
    public final void setStatus(String statusCode, String displayName, boolean blocked)
    {
        // A name over 50 characters keeps its first 50 plus "...", so a 60-character name becomes
        // 53 characters.
        if(displayName.length() > 50)
            recipient = displayName.substring(0, 50) + "...";
        else
            recipient = displayName;

        // "To:" is used for "Multiway" or an unblocked contact whose status is not FLN, AWY or
        // BSY. Otherwise FLN takes precedence over blocking, so a blocked FLN contact shows the
        // FLN label, a blocked contact with another status shows "Blocked:", and an unblocked AWY
        // or BSY contact shows its own label.
        if(displayName.equals("Multiway") ||!blocked &&
                !statusCode.equals("FLN") &&!statusCode.equals("AWY") && !statusCode.equals("BSY"))
            statusLine = "To: " + recipient;
        else
        if(statusCode.equals("FLN"))
            statusLine = PresenceStatus.toLabel(statusCode) + ": " + recipient;
        else
        if(blocked)
            statusLine = "Blocked: " + recipient;
        else
            statusLine = PresenceStatus.toLabel(statusCode) + ": " + recipient;
    }

    public final void setBodyVisible(boolean visible)
    {
        showBody = visible;
    }

    public final void setStatusVisible(boolean visible)
    {
        showStatus = visible;
    }

    // ---- paint() - main drawing ----
    public final void paint(Graphics g)
    {
        // A local copy is advanced row by row so scrollPos stays fixed; after the loops it is one
        // past the last row drawn, which the scroll bar uses.
        int scrollidx = scrollPos;

        // ---- status bar ----
        if(showStatus)
        {
            g.setFont(boldFont);
            g.setColor(0xDEDFE7);
            g.fillRect(0, 0, width, lineHeight);

            // Live mode reads conversation here, so it must be set before the screen is shown in
            // mode 0. Offline wins and is drawn in red, then a red notice for unread messages in
            // another conversation, else the status line in black.
            if(mode == 0)
            {
                if(!conversation.online)
                {
                    g.setColor(0xff0000);
                    g.drawString(statusLine, 3, 0, Graphics.TOP | Graphics.LEFT);
                } else
                if(conversation.unreadOther)
                {
                    g.setColor(0xff0000);
                    g.drawString("New messages in other convers.", 3, 0, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.setColor(0);
                    g.drawString(statusLine, 3, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else
            {
                g.setColor(0);
                g.drawString(statusLine, 3, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0x696955);
            g.drawLine(0, lineHeight - 1, width, lineHeight - 1);
        } else
        {
            // Skipped this time only; key scrolling uses this to repaint just the body, and the
            // next paint draws the bar again.
            showStatus = true;
        }

        // ---- message body ----
        if(showBody)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, lineHeight, width, height - lineHeight);

            if(mode == 0)
            {
                // With no rows the body shows a large "Empty" label and returns before the scroll
                // bar is drawn.
                if(messageCount <= 0)
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.setColor(0);
                    g.drawString("Empty", width / 2, (firstRow + 1) * lineHeight, Graphics.TOP | Graphics.HCENTER);
                    return;
                }

                g.setFont(font);
                for(int row = 0 + firstRow; row < linesPerPage + firstRow; row++)
                {
                    // Each element of messages is one screen row, and all its segments are drawn
                    // on that same row at their own x positions.
                    Vector lineData = (Vector)messages.elementAt(scrollidx);
                    for(int f = 0; f < lineData.size(); f++)
                    {
                        String msgLine = (String)lineData.elementAt(f);
                        drawRow(row, msgLine, g);
                    }
                    scrollidx++;
                    if(scrollidx >= messageCount)
                        break;
                }
            } else
            {
                g.setFont(font);
                for(int row = 0 + firstRow; row < linesPerPage + firstRow; row++)
                {
                    String histLine = historyLines[scrollidx];
                    int charPos;
                    // Splits an entry on '\r'; a '\r' right at startIdx yields no segment and is
                    // skipped, and the last segment runs to the end of the string.
                    for(int startIdx = 0; startIdx < histLine.length(); startIdx = charPos + 1)
                    {
                        charPos = histLine.indexOf('\r', startIdx);
                        if(charPos == -1)
                            charPos = histLine.length();
                        else
                        if(charPos <= startIdx)
                            continue;
                        String rowText = histLine.substring(startIdx, charPos);
                        drawRow(row, rowText, g);
                    }

                    scrollidx++;
                    if(scrollidx >= messageCount)
                        break;
                }

            }
            // ---- scroll bar ----
            if(scrollPos > 0 || scrollidx < messageCount)
            {
                // Drawn only when rows are hidden above or below. Thumb offset and length scale
                // the rows above and the rows shown to the track; e.g. 40 rows, scrollPos 10, 19
                // shown and a 300-pixel track give offset 75 and length 142.
                int scrollBarX = width - 6;
                g.setColor(0x8c8a94);
                g.fillRect(scrollBarX, lineHeight + 2, 2, height - lineHeight - 4);
                int scrollTrackHeight = height - lineHeight - 4;
                int scrollThumbPos = (scrollPos * scrollTrackHeight) / messageCount;
                int scrollThumbLen = ((scrollidx - scrollPos) * scrollTrackHeight) / messageCount;
                g.setColor(0xdedfe7);
                g.fillRect(scrollBarX - 2, lineHeight + 2 + scrollThumbPos, 6, scrollThumbLen);
                g.setColor(0x696955);
                g.drawRect(scrollBarX - 2, lineHeight + 2 + scrollThumbPos, 6, scrollThumbLen);
            }
        } else
        {
            // The body is skipped once and drawn again on the next paint.
            showBody = true;
        }
    }

    /*
     * Draws one segment on the given line.
     * Image segment: "I,<x>,<image key>"; text segment: "<x>,<color type>,<text>".
     */
    public final void drawRow(int lineNo, String row, Graphics g)
    {
        // The row's y is lineNo * lineHeight, so with firstRow 1 the first body row sits just
        // under the status bar. E.g. "20,2,hi" draws "hi" at x 20 in 0x0000FF; a color type other
        // than 1 to 3 keeps the current color.
        char type = row.charAt(0);
        if(type == 'I')
        {
            // Image x runs from index 2 to the next comma; e.g. "I,12,k" gives x 12 and key "k".
            int c = row.indexOf(',', 2);
            int xpos = Integer.parseInt(row.substring(2, c));
            int ypos = lineNo * lineHeight;
            String image = row.substring(c+1);
            g.drawImage((Image)images.get(image), xpos, ypos, Graphics.TOP | Graphics.LEFT);
        } else
        {
            int c1 = row.indexOf(',', 0);
            int xpos = Integer.parseInt(row.substring(0, c1));
            c1++;

            int c2 = row.indexOf(',', c1);
            int colorType = Integer.parseInt(row.substring(c1, c2));
            int ypos = lineNo * lineHeight;
            switch(colorType)
            {
                case 1:
                    g.setColor(0x545454);
                    break;
                case 2:
                    g.setColor(255);
                    break;
                case 3:
                    g.setColor(0xfd9642);
                    break;
            }
            // The text is everything after the second comma, so it may itself contain commas.
            g.drawString(row.substring(c2+1), xpos, ypos, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            // scroll up
            case -1:
            case KEY_NUM2:
                // Scrolls one row at a time and repaints with showStatus false, so only the body
                // is redrawn.
                if(scrollPos <= 0)
                    return;
                scrollPos--;
                showStatus = false;
                repaint();
                return;
            // scroll down
            case -6:
            case -2:
            case KEY_NUM8:
                // Stops once the last row is on screen; e.g. 25 rows and 19 per page allow
                // scrollPos up to 6.
                if(scrollPos + linesPerPage >= messageCount)
                    return;
                scrollPos++;
                showStatus = false;
                repaint();
                return;
            // fire / select
            case -5:
            case -20:
                // In live mode select starts sending like the compose command; in history mode it
                // returns to the screen given to loadHistory.
                if(mode == 0)
                    conversation.checkSendAllowed();
                else
                    UltraIM.display.setCurrent(returnScreen);
            default:
                return;
        }
    }


    public final void showNotify()
    {
        if(mode == 0 && conversation != null)
        {
            // Showing the screen marks this conversation read, and the first show after chatOpen
            // was cleared also clears the notice about other conversations.
            conversation.setUnreadCurrent(false);
            if(!conversation.chatOpen)
            {
                conversation.chatOpen = true;
                conversation.setUnreadOther(false);
            }
        }
    }

    public final void sizeChanged(int newWidth, int newHeight)
    {
        width = getWidth();
        height = getHeight();
        linesPerPage =(int)height / lineHeight - 1;
        if(mode == 0)
        {
            // In live mode scrollLimit only grows, and each increase is passed to
            // Conversation.setMaxLines; a smaller screen keeps the larger limit.
            int newStrLim = linesPerPage * 10;
            if(newStrLim > 100)
                newStrLim = 100;
            if(newStrLim > scrollLimit)
            {
                scrollLimit = newStrLim;
                Conversation.setMaxLines(scrollLimit);
            }
        }
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        // Every command except save and ok goes to conversation, so these need a live conversation
        // set; ok is only added in history mode.
        if(cmd == UltraIM.composeCommand)
            conversation.checkSendAllowed();
        else
        if(cmd == UltraIM.backCommand)
            conversation.onChatSuspended();
        else
        if(cmd == UltraIM.conversationsCommand)
            conversation.onChatClosed();
        else
        if(cmd == UltraIM.inviteCommand)
            conversation.showInviteForm();
        else
        if(cmd == UltraIM.saveChatCommand)
            saveHistory();
        else
        if(cmd == UltraIM.participantsCommand)
            conversation.showMemberInfo();
        else
        if(cmd == UltraIM.closeConvCommand)
            conversation.leaveConversation(true);
        else
        if(cmd == UltraIM.okCommand)
            UltraIM.display.setCurrent(returnScreen);
    }

    // save the current conversation into its own record store, indexed in "UltraIM1"
    public final void saveHistory()
    {
        String msg = null;
        RecordStore rs = null;
        RecordStore dest = null;
        // msg is set on every path below, so one alert always reports the outcome.
        if(messageCount <= 0)
            msg = "Nothing to save";
        else
        {
            try
            {
                rs = RecordStore.openRecordStore("UltraIM1", true);
                // The index store holds one record per saved chat, so at most five chats can be
                // saved.
                if(rs.getNumRecords() >= 5)
                    msg = "Can't save more than 5 records";
                else
                {
                    String data[] = buildSaveData();
                    if(data == null || data[2].length() <= 0)
                        msg = "Nothing to save";
                    else
                    {
                        String name = data[0];
                        // append "a" until the store name is not taken
                        while(true)
                        {
                            try
                            {
                                RecordStore existing = RecordStore.openRecordStore(name, false);
                                MainMenu.closeStore(existing);
                                existing = null;
                                name += "a";
                            }
                            catch(Exception e)
                            {
                                break;
                            }
                        }
                        // The chat goes into its own store under that name, as record 1, which
                        // loadHistory reads. Only then is the index record added: the store name
                        // and "\r\n", then the header line.
                        dest = RecordStore.openRecordStore(name, true);
                        byte format[] = Utf8Codec.toUtf8(false, data[2]);
                        dest.addRecord(format, 0, format.length);
                        format = Utf8Codec.toUtf8(false, name + "\r\n" + data[1]);
                        rs.addRecord(format, 0, format.length);
                        msg = "Save successful";
                    }
                }
            }
            catch(Exception e)
            {
                // Any record store error, including opening or adding a record, ends here.
                msg = "Save failed";
            }
            finally
            {
                MainMenu.closeStore(dest);
                MainMenu.closeStore(rs);
                rs = null;
            }

        }
        if(msg != null && msg.length() > 0)
        {
            Alert a = new Alert("", msg, null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER);
            UltraIM.display.setCurrent(a);
        }
    }

    // ---- buildSaveData() ----
    // Returns array: [0]=record store name, [1]=header line (recipient and date), [2]=full data
    public final String[] buildSaveData()
    {
        StringBuffer saveData = new StringBuffer();
        int validCount = 0;

        // Reads messages directly, so it needs live rows.
        for(int i = 0; i < messageCount; i++)
        {
            Vector msgLine = (Vector)messages.elementAt(i);
            boolean hasContent = false;

            for(int j = 0; j < msgLine.size(); j++)
            {
                String seg = (String)msgLine.elementAt(j);
                char segType = seg.charAt(0);

                if(segType == 'I') // image
                {
                    hasContent = true;
                    saveData.append(seg).append('\r');
                } else
                {
                    // segments with color type 3 are not saved
                    int c1 = seg.indexOf(',');
                    int c2 = seg.indexOf(',', c1 + 1);
                    int msgType = Integer.parseInt(seg.substring(c1 + 1, c2));
                    if(msgType == 3)
                        continue;
                    hasContent = true;
                    saveData.append(seg).append('\r');
                }
            }

            // A row counts only if at least one segment was kept. Since each kept segment ends in
            // '\r', this '\n' makes every saved row end in "\r\n", the separator loadHistory
            // splits on.
            if(hasContent)
            {
                validCount++;
                saveData.append('\n');
            }
        }

        if(validCount == 0)
            return null;

        // The count of kept rows goes first, as the line loadHistory parses to size historyLines.
        saveData.insert(0, validCount + "\r\n");

        String result[] = new String[3];
        result[2] = saveData.toString();

        StringBuffer headerBuf = new StringBuffer();
        headerBuf.append(recipient).append(' ');

        // The header date comes from this Calendar, while the store name below reads the clock
        // again through a second instance.
        Calendar cal = Calendar.getInstance();

        //store name: "h" followed by the last 8 digits of the current time in milliseconds
        String timeStr = String.valueOf(Calendar.getInstance().getTime().getTime());
        // E.g. a 13-digit value 1234567890123 gives "h67890123".
        int timeLen = timeStr.length();
        if(timeLen <= 8)
            result[0] = "h" + timeStr;
        else
            result[0] = "h" + timeStr.substring(timeLen - 8);

        headerBuf.append(cal.get(Calendar.YEAR)).append('-');
        // Calendar.MONTH is zero-based, hence the +1; no field is zero-padded, so minute 5 prints
        // as "5".
        headerBuf.append(cal.get(Calendar.MONTH) + 1).append('-');
        headerBuf.append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
        headerBuf.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
        headerBuf.append(cal.get(Calendar.MINUTE));

        result[1] = headerBuf.toString();
        return result;
    }


}
