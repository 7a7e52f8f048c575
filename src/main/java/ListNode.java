/**
 * Singly linked list node holding an index and an object payload.
 */
public final class ListNode {
  public ListNode next;
  public int index;
  public Object data;
}
