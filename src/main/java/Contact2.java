import java.util.Vector;

public final class Contact2
{
  public int id;
  public boolean expanded;
  public String title;
  public String name;
  public Vector members;

  public Contact2 (int id, String name, String title)
  {
    this.id = id;
    this.title = title;
    this.name = name;
    expanded = false;
    members = new Vector();
  }

  // adds a member to this contact
  public final void addMember(String uid)
  {
    // Duplicates are not checked, so a uid can appear more than once.
    members.addElement( uid );
  }

  // remove this member
  public final void removeMember(String uid)
  {
    // Matches with equals and removes only the first occurrence.
    members.removeElement(uid);
  }
}
