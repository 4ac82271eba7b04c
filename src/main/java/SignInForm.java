/*
 * Collects an e-mail and password, prefilled from the account's stored values, and checks them on
 * OK. Changed values are saved or set on the MainMenu account, and then sign-in starts or the
 * account screen returns, depending on returnMode. Cancel goes back to the account screen without
 * changing anything.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class SignInForm extends Form implements CommandListener
{
	public MainMenu account;
	private TextField emailField;
	private TextField passwordField;
	private ChoiceGroup rememberChoice;
	public int returnMode;
	private String savedEmail;
	private String savedPassword;

	public SignInForm(MainMenu account, int returnMode)
	{
		super("");
		this.account = account;
		this.returnMode = returnMode;
		savedEmail = this.account.userId;
		savedPassword = this.account.userPassword;
		emailField = new TextField("E-mail:", savedEmail, 80, TextField.ANY);
		passwordField = new TextField("Password:", savedPassword, 50, TextField.PASSWORD);
		rememberChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Remember the account"}, null);
		// Remembering the account is ticked by default.
		rememberChoice.setSelectedFlags(new boolean[]{true});
		append("Please sign in with your MSN account (ex: 123@abc.com) ");
		get(0).setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(emailField);
		append(passwordField);
		append(rememberChoice);
		addCommand(UltraIM.okCommand);
		addCommand(UltraIM.cancelCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if (cmd == UltraIM.cancelCommand)
		{
			UltraIM.display.setCurrent(account);
			return;
		}
		else if (cmd == UltraIM.okCommand)
		{
			// Both values are trimmed before validation and comparison, so surrounding spaces are
			// not stored.
			String email = emailField.getString();
			if (email != null)
				email = email.trim();
			String password = passwordField.getString();
			if (password != null)
				password = password.trim();
			String error = validateCredentials(email, password);
			if (error != null && error.length() > 0)
			{
				Alert alert = new Alert("", error, null, null);
				alert.setTimeout(Alert.FOREVER);
				UltraIM.display.setCurrent(alert);
				return;
			}
			// The account is touched only when there were no saved values or an entry differs; a
			// ticked box calls saveAccount, otherwise setAccount is called.
			if (savedEmail == null || savedPassword == null || !email.equals(savedEmail) || !password.equals(savedPassword))
			{
				boolean[] flags = new boolean[1];
				rememberChoice.getSelectedFlags(flags);
				if (flags[0])
					account.saveAccount(email, password);
				else
					account.setAccount(email, password);
			}
			// returnMode 0 signs in right away; any other value goes back to the account screen.
			if (returnMode == 0)
				account.signIn();
			else
				UltraIM.display.setCurrent(account);
		}
	}

	private String validateCredentials(String email, String password)
	{
		if (email == null || email.length() == 0 || password == null || password.length() == 0)
			return "E-mail or password is invalid";
		String error = null;
		for (int i = 0; i < email.length(); i++)
		{
			char c = email.charAt(i);
			if (c <= ' ' || c >= '\u007F')
			{
				error = "E-mail can't include any non-ASCII character";
				break;
			}
		}
		if (error != null && error.length() > 0)
			return error;
		for (int i = 0; i < password.length(); i++)
		{
			char c = password.charAt(i);
			if (c <= ' ' || c >= '\u007F')
			{
				error = "Password can't include any non-ASCII character";
				break;
			}
		}
		if (error != null && error.length() > 0)
			return error;
		if (email.indexOf('@') <= 0)
			error = "Please input a valid MSN account (ex: 123@abc.com)";
		return error;
	}
}
