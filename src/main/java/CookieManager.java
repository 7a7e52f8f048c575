/*
 * Keeps HTTP cookies in memory and in persistent storage, filed under a host key, then a path,
 * then the cookie name. storeResponseCookies scans a response's headers for set-cookie lines,
 * parses each one into name/value pairs, files them into cookieJar and then saves the whole jar.
 * addCookies looks up the one best-matching table for a request URL and writes it out as a single
 * cookie header. A host key starts with "S" (secure) or "H" (plain), followed by the URL prefix
 * and domain. save calls load first, so stored entries are read into the jar before the jar is
 * written back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
  /**
   * Maps host key to a table of path (always ending in "/") to a table of cookie name to value; an
   * empty value stands for a name-only cookie.
   */
  private final static Hashtable cookieJar=new Hashtable(0);
  /**
   * Set on the first load call, so storage is read at most once per run.
   */
  private static boolean loaded=false;

  public static void addCookies(Url url, Vector vector) {
    // Reused by each findCookies call, which clears it first.
    StringBuffer key=new StringBuffer();
    Hashtable hashtable=null;

    if(url.isSecure()) {
      hashtable=findCookies(key, true, url.getPrefix(), url.getDomain(), url.getPath());
      if(hashtable==null)
        hashtable=findCookies(key, true, null, url.getDomain(), url.getPath());
    }
    
    if(hashtable==null) {
      hashtable=findCookies(key, false, url.getPrefix(), url.getDomain(), url.getPath());
      if(hashtable==null)
        hashtable=findCookies(key, false, null, url.getDomain(), url.getPath());
    }
    
    if(hashtable!=null) {
      StringBuffer cookie=new StringBuffer();

      // Pairs are joined with ";" and no space; Hashtable order is unspecified, so the order of
      // cookies in the header can vary.
      for(Enumeration e=hashtable.keys();e.hasMoreElements();) {
        if(cookie.length()>0)
          cookie.append(";");

        String name=(String)e.nextElement();
        String value=(String)hashtable.get(name);

        // An empty value turns back into a bare name, as it arrived in set-cookie.
        if(value.length()==0)
          cookie.append(name);
        else
          cookie.append(name).append("=").append(value);
      }

      HttpTransaction.setHeader(vector, "cookie", cookie.toString(), true);
    }
  }

  /**
   * Builds the host key as "S" or "H", then the optional prefix, then the domain. Among that
   * host's paths it picks the longest one that the request path starts with. Returns null when
   * there is no host table or no path matches.
   */
  private static Hashtable findCookies(StringBuffer key, boolean secure, String prefix, String domain, String path) {
    Hashtable result=null;
    key.setLength(0);
    
    if(secure)
      key.append("S");
    else
      key.append("H");
    
    if(prefix!=null)
      key.append(prefix);
    
    key.append(domain);
    Hashtable domainTable=(Hashtable)cookieJar.get(key.toString());
    
    if(domainTable!=null) {
      String cookiePath=null;
      Enumeration e=domainTable.keys();
      
      // The longest matching path wins
      while(e.hasMoreElements()) {
        String keyPath=(String)e.nextElement();
        // Both stored and request paths end in "/", so "/a/" matches "/a/b/" but not "/ab/".
        if(path.startsWith(keyPath))
          if(cookiePath==null||(cookiePath.length()<keyPath.length()))
          cookiePath=keyPath;
      }
      
      if(cookiePath!=null)
        result=(Hashtable)domainTable.get(cookiePath);
    }
    
    return result;
  }
  
  /**
   * Header indexes are walked until three null keys come in a row, so up to two null entries in
   * between are stepped over. The jar is saved once after all headers have been read.
   */
  public static void storeResponseCookies(Url url, HttpConnection c) throws IOException {
    int nulls=0;
    
    for(int i=0;nulls<3;i++) {
      String key=c.getHeaderFieldKey(i);
      
      if(key==null)
        nulls++;
      else {
        nulls=0;
        
        if(StringUtil.equalsIgnoreCase(key, "set-cookie")) {
          String value=c.getHeaderField(i);
          parseSetCookie(url, value);
        }
      }
    }
    
    // Runs even when the response carried no set-cookie header.
    save();
  }

  /**
   * Splits on ";" and then on "=". The value is everything after the first "=", so "id=a=b;
   * Path=/x" gives id "a=b" and path "/x". A part without "=" is stored with an empty value, so a
   * bare Secure still marks the cookie secure. A repeated name keeps its last value.
   */
  private static void parseSetCookie(Url url, String setCookie) {
    String[] n1v1=StringUtil.split(setCookie, ";");
    Hashtable hashtable=new Hashtable(1);
    
    for(int i=0;i<n1v1.length;i++) {
      String[] n1f1v1=StringUtil.split(n1v1[i], "=");
      String name=n1f1v1[0].trim();

      // The attributes are read in lower case, a cookie's own name goes back as the server wrote it
      if(";domain;path;secure;expires;httponly;".indexOf(";"+name.toLowerCase()+";")>=0)
        name=name.toLowerCase();
      
      if(n1f1v1.length==1)
        hashtable.put(name, "");
      else
        hashtable.put(name, n1v1[i].substring(n1v1[i].indexOf('=')+1).trim());
    }
    
    storeCookie(url, hashtable);
  }

  /**
   * Takes the attribute entries out so only real cookies remain. Expires and httponly are dropped,
   * so stored cookies never expire here.
   */
  private static void storeCookie(Url url, Hashtable hashtable) {
    String domain=(String)hashtable.remove("domain");
    String path=(String)hashtable.remove("path");
    boolean secure=(hashtable.remove("secure")!=null);
    hashtable.remove("expires");
    hashtable.remove("httponly");
    
    // Only attributes were given, nothing to store
    if(hashtable.isEmpty())
      return;

    // A domain attribute has to cover the host that sent the cookie
    if(domain!=null&&!domainMatches(url, domain))
      return;

    StringBuffer key=new StringBuffer();
    
    if(secure)
      key.append("S");
    else
      key.append("H");
    
    // An accepted domain attribute becomes the key exactly as written. For example, ".example.com"
    // gives "H.example.com", which is what the prefix-less lookup in addCookies asks for.
    if(domain!=null)
      key.append(domain);
    else {
      if(url.getPrefix()!=null)
        key.append(url.getPrefix());

      key.append(url.getDomain());      
    }
    
    Hashtable domainTable=(Hashtable)cookieJar.get(key.toString());
    
    if(domainTable==null) {
      domainTable=new Hashtable(1);
      cookieJar.put(key.toString(), domainTable);
    }
    
    key.setLength(0);
    
    // Normalises the path to start and end with "/": a missing or relative path becomes "/", and
    // "/app" becomes "/app/".
    if(path==null||!path.startsWith("/"))
      key.append("/");
    else {
      key.append(path);
    
      if(!path.endsWith("/"))
        key.append("/");
    }
    
    Hashtable pathTable=(Hashtable)domainTable.get(key.toString());
    
    // A new path keeps the parsed table itself; an existing one takes each name, with the new
    // value replacing the old.
    if(pathTable==null)
      domainTable.put(key.toString(), hashtable);
    else {
      for(Enumeration e=hashtable.keys();e.hasMoreElements();) {
        String name=(String)e.nextElement();
        pathTable.put(name, hashtable.get(name));
      }
    }
  }

  /**
   * Rebuilds the host from prefix plus domain, cuts off any port, and compares case-insensitively.
   * An exact match passes. Otherwise the domain must contain a dot past any leading dot and be a
   * suffix of the host on a label boundary. For host "a.example.com", "example.com" passes (the
   * char before it is "."), while "com" (no dot) and "ample.com" (preceded by "x") fail.
   */
  private static boolean domainMatches(Url url, String domain) {
    String host=url.getDomain();

    if(url.getPrefix()!=null)
      host=url.getPrefix()+host;

    int port=host.indexOf(':');

    if(port>=0)
      host=host.substring(0, port);

    host=host.toLowerCase();
    domain=domain.toLowerCase();

    if(domain.length()==0)
      return false;

    if(host.equals(domain))
      return true;

    String bare=domain.charAt(0)=='.'?domain.substring(1):domain;

    if(bare.indexOf('.')<=0||!host.endsWith(domain))
      return false;

    return domain.charAt(0)=='.'||host.charAt(host.length()-domain.length()-1)=='.';
  }

  /**
   * Reads slot -6 as a domain count, then for each domain its key and path count, then for each
   * path its key and a count of name/value string pairs, in the order save writes them. loaded is
   * set before any check, so the read is attempted only once.
   */
  public static void load() {
    BaseScreen languages;
    
    if(loaded)
      return;
    
    loaded=true;

    if((languages=BaseScreen.instance)==null)
      return;
    
    byte[] data=BaseScreen.loadBytes(-6);

    if(data!=null) {
      // readInt and readString advance BaseScreen's shared readPos through this buffer.
      BaseScreen.readBuffer=data;
      BaseScreen.readPos=0;

      for(int i=BaseScreen.readInt();i-->0;) {
        String domain=BaseScreen.readString();
        int pathCount=BaseScreen.readInt();
        Hashtable pathTable=new Hashtable(pathCount);
        cookieJar.put(domain, pathTable);
        
        while(pathCount-->0) {
          String path=BaseScreen.readString();
          int valueCount=BaseScreen.readInt();
          Hashtable valueTable=new Hashtable(valueCount);
          pathTable.put(path, valueTable);
          
          while(valueCount-->0) {
            String key=BaseScreen.readString();
            String value=BaseScreen.readString();
            valueTable.put(key, value);
          }  
        }
      }
    }
  }
  
  private static void save() {
    load();
    
    BaseScreen languages;
    
    if((languages=BaseScreen.instance)==null)
      return;
    
    // An empty jar deletes the stored slot instead of writing an empty record.
    if(cookieJar.isEmpty()) {
      languages.deleteData(-6);
      return;      
    }
    
    try {
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      DataOutputStream dos=new DataOutputStream(baos);
      // Writes counts with writeInt and strings with writeUTF, nesting host, path and pair in the
      // layout load reads back.
      dos.writeInt(cookieJar.size());
      
      for(Enumeration domains=cookieJar.keys();domains.hasMoreElements();) {

        String domain=(String)domains.nextElement();
        dos.writeUTF(domain);
        Hashtable pathTable=(Hashtable)cookieJar.get(domain);
        dos.writeInt(pathTable.size());
        
        for(Enumeration paths=pathTable.keys();paths.hasMoreElements();) {

          String path=(String)paths.nextElement();
          dos.writeUTF(path);
          Hashtable cookieTable=(Hashtable)pathTable.get(path);
          dos.writeInt(cookieTable.size());
          
          for(Enumeration pairs=cookieTable.keys();pairs.hasMoreElements();) {
            String name=(String)pairs.nextElement();
             dos.writeUTF(name);
            String value=(String)cookieTable.get(name);
            dos.writeUTF(value);
          }
        }
      }
      
      // Reached only when the whole jar has been serialised; an IOException skips the write and
      // leaves storage as it was.
      BaseScreen.saveData(-6, baos.toByteArray());
    }
    catch(IOException e) {}
  }
}
