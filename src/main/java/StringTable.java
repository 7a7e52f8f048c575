/*
 * Reads a table of UTF-8 strings from a stream: a char count, then for each string a 16-bit length
 * followed by its bytes. All the bytes go into one array, with a start offset per string plus a
 * final end offset. getString decodes a string each time it is asked for. Offsets are kept as
 * chars when dataSize fits in 16 bits and as ints otherwise.
 */
import java.io.DataInputStream;

public final class StringTable {
  private static StringBuffer sharedBuffer;
  private int count;
  private byte[] data;
  private int[] wideOffsets;
  private char[] offsets;
  private String[] cache;

  public StringTable(DataInputStream dis, int dataSize) {
    try {
      count=dis.readChar();
      // Held one higher for now, so the offset array gets a slot for the end offset.
      count++;

      if(dataSize<=0xFFFF)
        offsets=new char[count];
      else
        wideOffsets=new int[count];

      // Removes two bytes per header field (the count and each length). Example: 3 strings with 20
      // text bytes give dataSize 2+6+20=28, and 28-(4<<1)=20.
      data=new byte[dataSize-(count<<1)];
      count--;

      int offset=0;
      for(int i=0; i<count;i++) {
        if(offsets!=null)
          offsets[i]=(char)offset;
        else
          wideOffsets[i]=offset;

        int length=dis.readShort();

        if(length>0)
          dis.readFully(data, offset, length);

        offset+=length;
      }

      if(offsets!=null)
        offsets[count]=(char)offset;
      else
        wideOffsets[count]=offset;
    }
    catch(Exception e) {}
  }

  public final String getString(int index) {
    String result;

    if(cache!=null)
      result=cache[index];
    else {
      StringBuffer sb;
      int length=getLength(index);

      // Strings of up to 128 chars reuse one static buffer; toString copies the text out before
      // the next call clears it.
      if(length<=128) {
        if(sharedBuffer==null)
          sharedBuffer=new StringBuffer();

        sb=sharedBuffer;
      }
      else
        sb=new StringBuffer(length);

      result=readString(index, sb).toString();
    }

    return result;
  }

  private StringBuffer readString(int index, StringBuffer sb) {
    sb.setLength(0);
    return insertString(index, sb, 0);
  }

  private StringBuffer insertString(int index, StringBuffer sb, int insert) {
    if(cache!=null)
      return sb.insert(insert, cache[index]);
    else {
      int offset=getOffset(index);
      int length=getLength(index);

      try {
        decodeUtf8(data, offset, length, sb, insert);
      }
      catch(Exception e) {}
    }

    return sb;
  }

  private int getOffset(final int index) {
    if(offsets!=null)
      return offsets[index];
    else
      return wideOffsets[index];
  }

  /**
   * A string's length is the next offset minus its own; the extra slot written at the end makes
   * this work for the last string.
   */
  private int getLength(final int i) {
    int len;

    if(offsets!=null) {
      len=offsets[i+1]-offsets[i];

      if(offsets[0]!=0)
        len-=2;
    }
    else {
      len=wideOffsets[i+1]-wideOffsets[i];

      if(wideOffsets[0]!=0)
        len-=2;
    }

    return len;
  }

  /**
   * Inserts at index rather than appending, so text can land in the middle of sb; length counts
   * bytes. The first loop copies leading ASCII directly. The second handles 1-, 2- and 3-byte
   * forms, and any other lead byte yields char 0. Example: C3 A9 gives (3<<6)|0x29 = 0xE9.
   */
  public static void decodeUtf8(byte[] data, final int offset, final int length, StringBuffer sb, int index) {
    int value=0, pos=0;

    while(pos<length&&((value=data[offset+pos]&0xFF)&0x80)==0) {
      pos++;
      sb.insert(index++, (char)value);
    }

    while(pos<length) {
      value=data[offset+pos++]&0xFF;
      char result=0;
      
      switch(value>>4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          result=(char)value;
          break;
        case 12:
        case 13:
          pos++;
          result=(char)((value&0x1F)<<6|(data[offset+pos-1]&0x3F));
          break;
        case 14:
          result=(char)(((value&0xF)<<12)|((data[offset+pos++]&0x3F)<<6)|((data[offset+pos++]&0x3F)<<0));
          break;
      }

      sb.insert(index++, result);
    }
  }
}
