/**
 * Finds a value by int key in 16 chained buckets; masking the sign bit keeps negative keys on a
 * valid bucket, and a miss returns null.
 */
public final class IntHashMap {
  private ListNode[] buckets=new ListNode[16];

  public final Object get(final int index) {
    Object result=null;

    for(ListNode node=buckets[(index&0x7FFFFFFF)%buckets.length];node!=null;node=node.next) {
      if(node.index==index) {
        result=node.data;
        break;
      }
    }

    return result;
  }
}
