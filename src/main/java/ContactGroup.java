/*
 * Holds one contact group: a numeric id, a string group id, a name, an expanded flag that starts
 * false, and a Vector of member uid strings.
 */
import java.util.Vector;

public final class ContactGroup
{
  public int id;
  public boolean expanded;
  public String groupId;
  public String name;
  public Vector members;

  public ContactGroup (int id, String name, String groupId)
  {
    this.id = id;
    this.groupId = groupId;
    this.name = name;
    expanded = false;
    members = new Vector();
  }

  // adds a member to this group
  public final void addMember(String uid)
  {
    members.addElement( uid );
  }

  // remove this member
  public final void removeMember(String uid)
  {
    // Removes only the first equal uid, and does nothing if the uid is absent.
    members.removeElement(uid);
  }
}
