import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignInTest
{
	@Test
	public void signsInAndShowsGroupsWithPresence() throws Exception
	{
		ag list = Phone.signIn("alice@example.com", "alicepass");
		Phone.sleep(1000);
		assertEquals("", Phone.rows(list));
	}
}
