public final class Url {
  private String url;
  private boolean parsed;
  private boolean secure;
  private String domain;
  private String prefix;
  private String path;

  public Url(String url) {
    this.url=url;
    this.parsed=false;
  }

  private static String stripPrefix(String url, String prefix) {
    if(url.startsWith(prefix))
      url=url.substring(prefix.length());
    
    return url;
  }
  
  private static String stripScheme(String url) {
    return stripPrefix(stripPrefix(url, "http://"), "https://");
  }
  
  private void parse() {
    if(this.parsed)
      return;
    
    String theUrl=this.url;
    this.secure=theUrl.startsWith("https://");
    theUrl=stripScheme(theUrl);
    theUrl=stripPrefix(theUrl, "www");

    int end=theUrl.indexOf(".");
    int slash=theUrl.indexOf("/");
    String host=slash==-1?theUrl:theUrl.substring(0, slash);

    // A host of two labels has no prefix: its domain is the whole name, as in the www form
    if(end>0&&end<host.length()&&host.indexOf(".", end+1)==-1) {
      theUrl="."+theUrl;
      end=0;
    }

    if(end>0)
      this.prefix=theUrl.substring(0, end);
    else
      this.prefix=null;

    if(end>0)
      theUrl=theUrl.substring(end);

    end=theUrl.indexOf("/");

    if(end==-1)
      this.domain=theUrl;
    else
      this.domain=theUrl.substring(0, end);

    if(end>0)
      theUrl=theUrl.substring(end);

    String thePath;
    
    // A URL with no "/" after the host gets path "/".
    if(end==-1)
      thePath="/";
    else {
      end=StringUtil.lastIndexOf(theUrl, '/', 0, theUrl.length()-1);
      
      if(end<=0)
        thePath="/";
      else
        thePath=theUrl.substring(0, end+1);
    }

    this.path=thePath;
    this.parsed=true;
  }

  public final boolean isSecure() {
    this.parse();
    return this.secure;
  }
  
  public final String getDomain() {
    this.parse();
    return this.domain;
  }
  
  public final String getPrefix() {
    this.parse();
    return this.prefix;
  }
  
  public final String getPath() {
    this.parse();
    return this.path;
  }
}
