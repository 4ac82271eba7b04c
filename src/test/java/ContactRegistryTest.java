import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Set;

import org.junit.Test;

public class ContactRegistryTest
{
	/** parseFlags reads a list name as one list and a number as a bitmask (1 FL, 2 AL, 4 BL, 8 RL, 16 PL). */
	@Test
	public void parsesListFlags()
	{
		// A list name gives one list index; FL gives 3 and BL gives 1, so an index is not a bit
		// position.
		assertEquals(Set.of(3), ContactRegistry.parseFlags("FL").keySet());
		assertEquals(Set.of(1), ContactRegistry.parseFlags(" BL ").keySet());
		// 3 is 1 + 2, so FL and AL are set, giving indexes 3 and 0.
		assertEquals(Set.of(0, 3), ContactRegistry.parseFlags("3").keySet());
		// 12 is 4 + 8 (BL and RL), giving indexes 1 and 2.
		assertEquals(Set.of(1, 2), ContactRegistry.parseFlags("12").keySet());
		assertEquals(Set.of(0, 1, 2, 3, 4), ContactRegistry.parseFlags("31").keySet());
		// Each entry maps an index to itself; PL (16) maps 4 to 4.
		assertEquals(Integer.valueOf(4), ContactRegistry.parseFlags("16").get(4));
		// Zero and an unknown name both give an empty map, not an error.
		assertEquals(Set.of(), ContactRegistry.parseFlags("0").keySet());
		assertEquals(Set.of(), ContactRegistry.parseFlags("XL").keySet());
	}

	/** A contact is found by name and by server key until removed from both. */
	@Test
	public void findsByNameAndKey()
	{
		ContactRegistry r = new ContactRegistry();
		Contact bob = new Contact("bob@example.com");
		bob.key = "key-1";
		Contact carol = new Contact("carol@example.com");
		carol.key = "key-2";
		r.addContact(bob);
		r.addContact(carol);
		assertSame(bob, r.findByName("bob@example.com"));
		assertSame(bob, r.findByKey("key-1"));
		assertSame(carol, r.findByKey("key-2"));
		assertNull(r.findByName(null));
		assertNull(r.findByKey(null));
		// Removal clears both indexes, and the other contact stays.
		r.removeContact(bob);
		assertNull(r.findByName("bob@example.com"));
		assertNull(r.findByKey("key-1"));
		assertSame(carol, r.findByName("carol@example.com"));
	}
}
