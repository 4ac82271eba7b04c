import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainMenu extends List implements CommandListener, StateListener {
 // members
 public static MainMenu instance;

  private ContactList contactList;
  private String operationMode = null;
  public String userId = null, userPassword = null;
  private String acceptedFlag = null;
  private String proxyAddr = null, proxyPort = null;
  private int statusIndex = 0;
  public int sortOrder = 0;
  public int soundMode = 0;
  private int port = 0;
  public int composeMode = 0, reconnectMode = 0, iconSize = 0;
  public static Vector loadedChatWindows;
  public static int menuStatus;
  public static int reconnectAttempts;
  

 // Constructor
  public MainMenu() {
	  super("UltraIM", Choice.IMPLICIT);
	  this.addCommand( UltraIM.openCommand);
	  this.addCommand( UltraIM.helpCommand);
	  this.addCommand( UltraIM.aboutCommand);
	  this.addCommand( UltraIM.exitCommand);
	  this.setCommandListener(this);
	  // Selecting a row sends openCommand, which commandAction maps to the selected index.
	  this.setSelectCommand(UltraIM.openCommand);
	  this.setFitPolicy(Choice.TEXT_WRAP_OFF);
	  // reset input mode
	  Conversation.inputMode = 0;

 }  // end constructor


 // getInstance() - return the singleton
 public static final MainMenu getInstance() {
 // Not synchronized. Concurrent first calls could create two menus.
 if( instance == null) {
     instance = new MainMenu();
    }
 return instance;
 }  // end getInstance()


// reset the instance
public static final void resetInstance() {
if( instance != null) {
 instance = null;
}
// Trial-mode window tracking is cleared together with the singleton.
loadedChatWindows = null;
}  // end resetInstance()


// loadSettings() - load the session settings
public final void loadSettings( final RegistrationForm eulaForm) {
// reset the menu status value
menuStatus = 0;

// load the session settings
RecordStore rs = null;
String val = null;
int temp = -1;

// Record ids: 1 mode, 4 user, 5 password, 6 accepted, 7 proxy address, 8 proxy port, 11 port, 12
// status, 13 sort, 14 sound, 15 input, 16 presence, 17 compose, 18 reconnect, 19 icon size. Any
// exception skips the remaining reads, but fields already set keep their values.
try {
 rs = RecordStore.openRecordStore("UltraIM", false);

 // operation mode
 byte[] modeBytes = rs.getRecord(1);
 operationMode = new String( modeBytes);
 // loadedChatWindows is a Vector only in trial mode and null otherwise.
 if( operationMode.equals( "trial")) {
  loadedChatWindows = new Vector();
 } else {
  loadedChatWindows = null;
 }

 // get user id
 byte[] idBytes = rs.getRecord(4);
 if( (idBytes != null) && (idBytes.length > 0)) {
 val = new String( idBytes);
  if( !val.equals("*")) {
   userId = val;
  }
 }

 // get user password
 byte[] pwdBytes = rs.getRecord(5);
 if( (pwdBytes != null) && (pwdBytes.length > 0)) {
 val = new String( pwdBytes);
  if( !val.equals("*")) {
   userPassword = val;
  }
 }

 // accepted flag
 byte[] acceptedBytes = rs.getRecord(6);
 if( (acceptedBytes != null) && (acceptedBytes.length > 0)) {
 val = new String( acceptedBytes);
  if( !val.equals("*")) {
   acceptedFlag = val;
  }
 }

 // proxy address
 byte[] proxyAddrBytes = rs.getRecord(7);
 if( (proxyAddrBytes != null) && (proxyAddrBytes.length > 0)) {
 val = new String( proxyAddrBytes);
  if( !val.equals("*")) {
   proxyAddr = val;
  }
 }

 // proxy port
 byte[] proxyPortBytes = rs.getRecord(8);
 if( (proxyPortBytes != null) && (proxyPortBytes.length > 0)) {
 val = new String( proxyPortBytes);
  if( !val.equals("*")) {
   proxyPort = val;
  }
 }

 // get port as int
 byte[] portBuff = rs.getRecord(11);
 // Missing or empty numeric records are written back as "0". Non-numeric text makes parseInt
 // throw, which ends the loading.
 if( (portBuff != null) && (portBuff.length > 0)) {
  val = new String( portBuff);
  temp = Integer.parseInt(val);
  port = temp;
 } else {
   temp = 0;
   port = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(11, tempBuff, 0, tempBuff.length);
 }

 // get sign-in status index as int
 byte[] modeBuff = rs.getRecord(12);
 if( (modeBuff != null) && (modeBuff.length > 0)) {
  val = new String( modeBuff);
  temp = Integer.parseInt(val);
  statusIndex = temp;
 } else {
   temp = 0;
   statusIndex = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(12, tempBuff, 0, tempBuff.length);
 }

 // get contact sort order as int
 byte[] indexBuff = rs.getRecord(13);
 if( (indexBuff != null) && (indexBuff.length > 0)) {
  val = new String( indexBuff);
  temp = Integer.parseInt(val);
  sortOrder = temp;
 } else {
   temp = 0;
   sortOrder = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(13, tempBuff, 0, tempBuff.length);
 }

 // get sound setting as int
 byte[] protoBuff = rs.getRecord(14);
 if( (protoBuff != null) && (protoBuff.length > 0)) {
  val = new String( protoBuff);
  temp = Integer.parseInt(val);
  soundMode = temp;
 } else {
   temp = 0;
   soundMode = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(14, tempBuff, 0, tempBuff.length);
 }

 // input mode
 byte[] keyBytes = rs.getRecord(15);
 if( (keyBytes != null) && (keyBytes.length > 0)) {
  val = new String( keyBytes);
  temp = Integer.parseInt(val);
  Conversation.inputMode = temp;
 } else {
   temp = 0;
   Conversation.inputMode = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(15, tempBuff, 0, tempBuff.length);
 }

 // presence device
 byte[] retryBytes = rs.getRecord(16);
 if( (retryBytes != null) && (retryBytes.length > 0)) {
  val = new String( retryBytes);
  temp = Integer.parseInt(val);
  MsnManager.presenceDevice = temp;
 } else {
   temp = 0;
   MsnManager.presenceDevice = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(16, tempBuff, 0, tempBuff.length);
 }

 // compose mode
 byte[] alertBytes = rs.getRecord(17);
 if( (alertBytes != null) && (alertBytes.length > 0)) {
  val = new String( alertBytes);
  temp = Integer.parseInt(val);
  composeMode = temp;
 } else {
   temp = 0;
   composeMode = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(17, tempBuff, 0, tempBuff.length);
 }

 // auto reconnect
 byte[] infoBytes = rs.getRecord(18);
 if( (infoBytes != null) && (infoBytes.length > 0)) {
  val = new String( infoBytes);
  temp = Integer.parseInt(val);
  reconnectMode = temp;
 } else {
   temp = 0;
   reconnectMode = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(18, tempBuff, 0, tempBuff.length);
 }

 // icon scale
 if( UltraIM.newInstall) {
  // Cleared first so the screen check runs only once. When the icons stay small, record 19 is not
  // written here.
  UltraIM.newInstall = false;
  int w = getWidth();
  int h = getHeight();
  // Uses the smaller screen side. For example, 240x320 gives 240 and keeps small icons, while
  // 480x800 gives 480 and turns on large ones.
  if( w > h) w = h;
  if( w > 260) {
   // enable large icons
   iconSize = 1;
   val = "1";
   byte[] tempBuff = val.getBytes();
   rs.setRecord(19, tempBuff, 0, tempBuff.length);
  }
 } else {
  byte[] scaleBytes = rs.getRecord(19);
  if( (scaleBytes != null) && (scaleBytes.length > 0)) {
   val = new String( scaleBytes);
   temp = Integer.parseInt(val);
   iconSize = temp;
  } else {
   temp = 0;
   iconSize = 0;
  // save the default
  byte[] tempBuff = String.valueOf(temp).getBytes();
  rs.setRecord(19, tempBuff, 0, tempBuff.length);
  }
 }
} catch( Exception e) {
 // Credentials are dropped on any load failure, so signIn shows the credentials form instead of
 // connecting.
 userId = null;
 userPassword = null;
} finally {
  closeStore( rs);
} // end try

// load icons
if( IconCache.iconScale == -1) {
 IconCache.iconScale = iconSize;
 IconCache fontCache = new IconCache();
 fontCache.loadIcons();
}

// append menu items
append("Connect", IconCache.connectIcon);
String label = formatAccount(userId);
append(label, IconCache.accountIcon);
Object[] item = buildStatusItem(statusIndex);
append((String) item[0], (Image) item[1]);
append("Configurations", IconCache.configIcon);
append("Chat History", IconCache.sessionIcon);
if( operationMode.equals("trial")) {
 append("Register", IconCache.registerIcon);
}
}  // end loadSettings()


// format an account 
public final String formatAccount( String acctName) {
 String label = acctName;
 if( (label == null) || (label.length() == 0)) label = "none";
 label = "Acnt.: " + label;
return label;
}

// buildStatusItem() - format a sign-in status label and its image
public final Object[] buildStatusItem( int index) {
 final Object[] item = new Object[2];
 final String[] codes = PresenceStatus.getCodes();
 // index must be inside the codes array. statusIndex comes from record 12 and is not
 // range-checked.
 final String code = codes[index];
 item[0] = "Sign in as: " + PresenceStatus.toLabel( code);
 item[1] = IconCache.iconsByStatus.get( code);
 return item;
}


// getPresenceDevice()
public final int getPresenceDevice() {
return MsnManager.presenceDevice;
}  // end getPresenceDevice()


// commandAction()
public final void commandAction( final Command c, final Displayable d) {
 int index = -1;

if( c == UltraIM.exitCommand) {
 exitApp();
} else if( c == UltraIM.openCommand ) {
  index = this.getSelectedIndex();
  switch( index) {
    case 0:
    signIn();
    break;

    case 1:
     showAccountForm();
    break;

    case 2:
    showStatusChoice();
    break;

    case 3:
    showConfigMenu();
    break;

    case 4:
    showChatHistory( this);
    break;

    case 5:
    showRegistration( this);
    break;
  }
} else if( c == UltraIM.helpCommand) {
 // show the help text
 UltraIM.display.setCurrent(new AboutForm( this, null, 1));
} else if( c == UltraIM.aboutCommand) {
 // show the about text
 UltraIM.display.setCurrent(new AboutForm( this, null, 2));
} 
}  // end commandAction()


// signIn()
public final void signIn() {
   if( (userId != null) && (userId.length() != 0) && (userPassword != null) && (userPassword.length() != 0) ) {
    // With no stored acceptance, AboutForm kind 3 is shown first, and onFlagSet kind 3 calls
    // connect afterwards.
    if( acceptedFlag == null) {
     UltraIM.display.setCurrent(new AboutForm( this, null, 3));
    } else {
     // sign in
     connect();
    }
   } else {
    // show the credentials form
    SignInForm form = new SignInForm(this, 0);
    UltraIM.display.setCurrent( form);
   }
}  // end signIn()


// connect() - create a new session
public final void connect() {
 // show progress indicator
 ConnectingForm progress = new ConnectingForm();
 progress.startProgress();

 final String status = PresenceStatus.getCodes()[ statusIndex];
 contactList = null;
 // The user id is lowercased before the session starts. signIn has already checked that it is
 // non-empty.
 contactList = new ContactList( userId.toLowerCase(), userPassword, operationMode, proxyAddr, proxyPort, port, status, sortOrder, progress);
 contactList.start();
}  // end connect()


// showAccountForm() - show the account form
public final void showAccountForm() {
 SignInForm form = new SignInForm(this, 3);
 UltraIM.display.setCurrent( form);
}  // end showAccountForm()

// showStatusChoice()
public final void showStatusChoice() {
 SettingForm form = new SettingForm( null, null, 0, 0, statusIndex);
 UltraIM.display.setCurrent( form);
}  // end showStatusChoice()


// show the configurations
public final void showConfigMenu() {
 ConfigMenu form = new ConfigMenu( null, 0);
 UltraIM.display.setCurrent( form);
}  // end showConfigMenu()


// showChatHistory() - show all the sessions
public final void showChatHistory( final Displayable next) {
boolean valid = false;
RecordStore rs = null;

try {
 rs = RecordStore.openRecordStore("UltraIM1", false);
 final int count = rs.getNumRecords();
 // build an array of chat sessions
 if( count > 0) {
  // The array is sized from getNumRecords and filled in enumeration order, and removeHistoryEntry
  // relies on that order.
  String[] sessions = new String[ count];
  // read the records
  RecordEnumeration recEnum = null;
  recEnum = rs.enumerateRecords( null, null, false);
  int x = 0;

  while( recEnum.hasNextElement()) {
   final byte[] rstr = recEnum.nextRecord();
   sessions[x++] = Utf8Codec.fromUtf8( rstr, 0, rstr.length);
  } // end while
  recEnum.destroy();

  // display the sessions
  final ConversationList sessionWindow = new ConversationList( null, next, sessions, 1);
  // Set before the switch so that only a missing store, a read failure or an empty store leads to
  // the alert.
  valid = true;
  UltraIM.display.setCurrent( sessionWindow);
 } else {
  // no chat history - delete the rms
  closeStore( rs);
  RecordStore.deleteRecordStore("UltraIM1");
 }
} catch( Exception e) {
} finally {
  closeStore( rs);
}

if( ! valid) {
 // show error - no chat history
 Alert programError = new Alert("", "Chat history is empty", null, AlertType.ERROR);
 programError.setTimeout( Alert.FOREVER);
 UltraIM.display.setCurrent( programError);
}

}  // end showChatHistory()


// removeHistoryEntry() - delete chat history
public final boolean removeHistoryEntry( final int threadIndex, final String sessionName) {
boolean result = false;
RecordEnumeration recEnum = null;
RecordStore rs = null;

try {
 // delete persisted chat session
 RecordStore.deleteRecordStore( sessionName);
 // open the chat history record store
 rs = RecordStore.openRecordStore("UltraIM1", false);
 // get enumerator
 recEnum = rs.enumerateRecords( null, null, false);
 // walk thru the records
 int i = 0, recId = 0;
 // The position counter only matches the sessions array if this walk uses the same unfiltered,
 // unsorted enumeration as showChatHistory, with no records changed in between.
 while( recEnum.hasNextElement()) {
  recId = recEnum.nextRecordId();
  // if the record matches the index delete it
  if( i == threadIndex) {
   rs.deleteRecord( recId);
   result = true;
   break;
  }
  i++;
 } // end while

 recEnum.destroy();
 // remove empty record store
 if( rs.getNumRecords() <= 0) {
  closeStore( rs);
  RecordStore.deleteRecordStore("UltraIM1");
 }

} catch( Exception e) {
} finally {
  closeStore( rs);
}

return result;
}  // end removeHistoryEntry()


// showRegistration() - show the registration form
public final void showRegistration( final Displayable next) {
RecordStore rs = null;

try {
 rs = RecordStore.openRecordStore("UltraIM", false);
 RegistrationForm eula = new RegistrationForm( next, rs);
 // check for app trial
 eula.checkTrial();
} catch( Exception e) {
}
}  // end showRegistration()


// setAccount() - set the account display item
 public final void setAccount( final String userName, final String userPwd) {
  this.userId = userName;
  this.userPassword = userPwd;
  final String label = formatAccount(this.userId);
  set(1, label, getImage(1));
 } // end setAccount()


// saveAccount()
 public final void saveAccount( final String userName, final String userPwd) {
  // Unlike saveSetting, empty values are written as zero-length records, and loadSettings reads
  // those back as unset.
  byte[] uid = userName.getBytes();
  byte[] upwd = userPwd.getBytes();

  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("UltraIM", false);
   rs.setRecord(4, uid, 0, uid.length);
   rs.setRecord(5, upwd, 0, upwd.length);
   setAccount(userName, userPwd);
  } catch( Exception e) {
  } finally {
    closeStore( rs);
  }
 } // end save account()


// saveProxy()
 public final void saveProxy( final String addr, final String port) {
  byte[] paddr = addr.getBytes();
  byte[] pport = port.getBytes();

  RecordStore rs = null;
  try {
   rs = RecordStore.openRecordStore("UltraIM", false);
   rs.setRecord(7, paddr, 0, paddr.length);
   rs.setRecord(8, pport, 0, pport.length);
   proxyAddr = addr;
   proxyPort = port;
  } catch( Exception e) {
  } finally {
    closeStore( rs);
  }
 } // end save proxy()


// setPort() - save the port
public final void setPort(final int value) {
// port changes only when the save succeeds. setOption follows the same rule.
final boolean result = saveSetting(11, String.valueOf(value));
if( result) {
 port = value;
}
}  // end setPort()


// markAccepted()
public final void markAccepted(final int index) {
boolean result = saveSetting(index, "1");
if( result) {
 // Only record 6 has an in-memory copy. Other indices are just persisted.
 if( index == 6) acceptedFlag = "1";
}
}  // end markAccepted()


/* setOption() - save the specified index
 *
 * 0 - sign-in status
 * 1 - sort order
 * 2 - sound setting
 * 3 - inputMode
 * 4 - presence device
 * 5 - compose mode
 * 6 - auto reconnect
 * 7 - iconScale (iconSize)
*/
public final void setOption( final int menuIndex, final int choiceIndex) {

 switch( menuIndex) {
  case 0:
   // Menu item 2 is replaced only after the save succeeds, so the label always matches the stored
   // status.
   if( saveSetting(12, String.valueOf(choiceIndex))) {
    this.statusIndex = choiceIndex;
    final Object[] item = buildStatusItem( choiceIndex);
    // Delete and insert replace both the label and the status image at position 2.
    this.delete(2);
    this.insert(2, (String) item[0], (Image) item[1]);
   }
  break;

  case 1:
   // sort order
   if( saveSetting(13, String.valueOf(choiceIndex))) {
    this.sortOrder = choiceIndex;
   }
  break;

  case 2:
   // sound setting
   if( saveSetting(14, String.valueOf(choiceIndex))) {
    this.soundMode = choiceIndex;
   }
  break;

  case 3:
   // input mode
   if( saveSetting(15, String.valueOf(choiceIndex))) {
    Conversation.inputMode = choiceIndex;
   }
  break;

  case 4:
   // presence device
   if( saveSetting(16, String.valueOf(choiceIndex))) {
    MsnManager.presenceDevice = choiceIndex;
   }
  break;

  case 5:
   // compose mode
   if( saveSetting(17, String.valueOf(choiceIndex))) {
    this.composeMode = choiceIndex;
   }
  break;

  case 6:
   // auto reconnect
   if( saveSetting(18, String.valueOf(choiceIndex))) {
    this.reconnectMode = choiceIndex;
   }
  break;

  case 7:
   // icon scale
   if( saveSetting(19, String.valueOf(choiceIndex))) {
    this.iconSize = choiceIndex;
   }
  break;
 } // end switch
}  // end setOption()


// showMenu()
public final void showMenu() {
 contactList = null;

 UltraIM.display.setCurrent( this);
}  // end showMenu()


// exitApp() - destroy the app
public final void exitApp() {
 UltraIM.instance.notifyDestroyed();
}  // end exitApp()


// onFlagSet()
public final void onFlagSet( final int kind, final boolean dontShowAgain) {
if( kind == 3) {
 if( dontShowAgain) {
  markAccepted( 6);
 }
 connect();
} else {
 UltraIM.display.setCurrent( this);
}
}  // end on flag set()


// onFlagCleared()
public final void onFlagCleared( final int kind, final boolean dontShowAgain) {
// Declining never connects. The acceptance is stored only when dontShowAgain is set.
if( kind == 3) {
 if( dontShowAgain) {
  markAccepted( 6);
 }
}

UltraIM.display.setCurrent( this);
}  // end on flag cleared()


// playSound - play a sound effect
public static final void playSound( final int type) {
// check if sounds is off
final int val = instance.soundMode;
// A sound mode of 1 means sounds are off. instance must already exist, or this line throws.
if( val == 1) return;

String soundSource = null;
// determine the sound to play
switch( type) {
 case 0:
  soundSource = "/icons/info.mid";
 break;

 case 1:
  soundSource = "/icons/error.mid";
 break;
} // end switch

InputStream is = null;
Player p0 = null;
try {
 // play the sound during the notify period
 is = instance.getClass().getResourceAsStream( soundSource);
 p0 = Manager.createPlayer( is,"audio/midi");
 p0.start();
 // Blocks the caller for 500 ms so the clip can play before the finally block closes the player.
 // Anything longer is cut off.
 Thread.sleep( 500);

} catch( Exception e00) {
} finally {
 try {
  // The player is closed before its source stream.
  if( p0 != null) p0.close();
  if( is != null) is.close();
 } catch( Exception e01) {
 }
}
}  // end playSound()


// saveSetting() - save the specified setting
public final static synchronized boolean saveSetting(final int index, String value) {
boolean result = true;

// Null or empty values are stored as "*", because loadSettings and loadSetting read an empty
// record as unset. loadSetting turns "*" back into null.
if( (value == null) || (value.length() == 0)) value = "*";
RecordStore rs = null;
byte[] tempBuff = value.getBytes();

try {
 rs = RecordStore.openRecordStore("UltraIM", false);
 // setRecord only replaces an existing record. A missing store or record id makes this return
 // false and leaves the caller's field unchanged.
 rs.setRecord( index, tempBuff, 0, tempBuff.length);
} catch( Exception e) {
 result = false;
} finally {
  closeStore( rs);
}

return result;
}  // end saveSetting()


// loadSetting() - load the specified setting
public final static synchronized String loadSetting(final int index) {
String result = null;
byte[] idBytes = null;

RecordStore rs = null;

try {
 rs = RecordStore.openRecordStore("UltraIM", false);
 idBytes = rs.getRecord( index);
  if( (idBytes != null) && (idBytes.length > 0)) {
   result = new String( idBytes);
   if( result.equals("*")) {
    result = null;
   }
  }
} catch( Exception e) {
} finally {
  closeStore( rs);
}

return result;
}  // end loadSetting()


// close the record store
public final static void closeStore( final RecordStore rs) {
if( rs == null) return;

try {
 // close until every open reference is released
 while( true) rs.closeRecordStore();
} catch( Exception e22) {
 // done
}
}  // end closeStore()

}  // end MainMenu
