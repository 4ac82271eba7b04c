import java.util.Vector;

public final class PrefixTree
{
	//Data structures
	public Vector roots = null;
	
	//-----------------------------------------------
	//Constructors
	//-----------------------------------------------
	
	/*
	 *	Create a prefix tree from the given resource file
	 */
	public PrefixTree(String resourceName)
	{
		Vector children;
		Vector currentVector;
		Vector existingVector;
		int currentIndex, nameLength;
		char currentChar;
		boolean found;
		String name;
		// Each line holds a name and then a space; only the text before the first space goes into
		// the tree. A line without a space makes indexOf return -1, and substring then throws
		// outside the try. A name that is a prefix of an earlier one, or extends one, is left out,
		// because a name ends at a node whose child Vector is null.
		LineReader reader = new LineReader(getClass().getResourceAsStream(resourceName));
		
		roots = new Vector();
		String aName = null;
		String line = null;
		
		Vector newVector = null;	
		while (true)
		{
			try
			{	
				// Reading stops at end of input or at the first blank line, so any entries after a
				// blank line are ignored.
				if ((line = reader.readLine()) == null)
					break;
				aName = line.trim();
				if (aName.equals(""))
					break;
			}
			catch (Exception e)
			{
				// A read failure discards the whole tree and leaves roots as null.
				roots = null;
				break;
			}
					
			name = aName.substring(0, aName.indexOf(" "));
			currentVector = roots;
			newVector = null;
			nameLength = name.length();
			for (currentIndex = 0; currentIndex < nameLength && currentVector != null; ++currentIndex)
			{
				currentChar = name.charAt(currentIndex);
				found = false;
				
				for (int i = 0; i< currentVector.size(); i++)
				{
					existingVector = (Vector)currentVector.elementAt(i);
					// Each node is a two-element Vector: the Character at index 0 and the child
					// Vector at index 1.
					if (currentChar == ((Character)existingVector.elementAt(0)).charValue())
					{
						currentVector = (Vector)existingVector.elementAt(1);
						found = true;
						break;
					}
				}
					
				if (!found)
				{
					newVector = new Vector();
					
					newVector.addElement(new Character(currentChar));
					
					children = new Vector();
					newVector.addElement(children);
					
					currentVector.addElement(newVector);
					
					currentVector = children;
				}
			}
			
			// The child Vector of the last newly created node is replaced with null. If every
			// character of the name already existed, newVector is null and nothing is added.
			if (newVector != null)
				newVector.setElementAt(null, 1);
		}
		try
		{
			reader.input.close();
		}
		catch (Exception e)
		{
		}
	}
	
}
