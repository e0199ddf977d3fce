/*
 * Builds the settings for one request by reading .shtaccess property files from the server root
 * down through each directory of the request path, and expands the {{...}} directives used by
 * server-side includes. The constructor normalizes root and path, then loadAncestors calls
 * loadConfig for each existing ancestor directory in order, so a deeper file overrides values a
 * shallower one set. Most switches are tri-state ints: 0 when no file sets the key, 1 for the text
 * true and 2 for false. expandDirectives is static and works on one line at a time for
 * ContentEntity.
 */
package com.seldetra.httpsftpsserver.handler;

import android.os.Build;
import android.util.Log;

import com.seldetra.httpsftpsserver.StorageUtils;
import com.seldetra.httpsftpsserver.UrlFetcher;
import com.seldetra.httpsftpsserver.WebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Properties;

public final class FolderConfig
{
  public String path = "";
  public String root = "";
  /**
   * 0 when unset, 1 when a .shtaccess enables auth and 2 when one disables it; the deepest file
   * that sets the key wins.
   */
  public int authMode = 0;
  public String username = "";
  public String password = "";
  /**
   * Parallel to passwords: index i of each forms one credential pair, filled by loadConfig.
   */
  public String[] usernames = new String[0];
  public String[] passwords = new String[0];
  public boolean digestAuth = false;
  /**
   * The int switches from here on follow the authMode scheme, and a value other than exactly true
   * or false leaves them as they were.
   */
  public int dirListing = 0;
  public int ssiEnabled = 0;
  public int dirDownload = 0;
  public int fileDelete = 0;
  public int dirUpload = 0;
  public int disableMimeType = 0;
  public int gzipCompression = 0;
  public int encryption = 0;
  public String encryptionType = "AES";
  /**
   * Default iteration count, also used when the configured value is not an integer.
   */
  public int iterations = 100;
  public String salt = "This is a long constant phrase used as salt to create PBE key";
  public String encryptionPassword = "";
  public String allowedIpText = "";
  public String[] allowedIps = new String[0];
  public String blockedIpText = "";
  public String[] blockedIps = new String[0];
  public String defaultIndexText = "";
  public String[] defaultIndexes = new String[0];
  /**
   * Receives parse error reports; when null, errors are only logged.
   */
  WebServer server = null;
  
  public FolderConfig(WebServer server, String root, String path)
  {
    this.server = server;
    this.path = path;
    this.root = root;
    // Path is made to start with / and root loses a trailing /, so root plus each path segment
    // plus / joins cleanly.
    if (!this.path.startsWith("/")) {
      this.path = ("/" + this.path);
    }
    if (this.root.endsWith("/")) {
      this.root = this.root.substring(0, this.root.length() - 1);
    }
    // The test uses the raw arguments, so an empty path skips loading even though this.path has
    // become /.
    if ((!path.equals("")) && (!root.equals(""))) {
      loadAncestors();
    }
  }
  
  // Loads the .shtaccess file of every directory from the root down to the requested path.
  private void loadAncestors()
  {
    // Example: root /srv/www and path /docs/a.html split into "", docs and a.html, giving the
    // candidates /srv/www/, /srv/www/docs/ and /srv/www/docs/a.html/; only those that are
    // directories are read.
    String[] folders = this.path.split("/");
    // A path of just / splits into no elements, so only the root is checked.
    if (folders.length == 0)
    {
      String folder = this.root + "/";
      if (new File(folder).isDirectory())
      {
        Log.i("Parsing directory C: ", folder);
        loadConfig(folder);
      }
    }
    else
    {
      String folder = this.root;
      for (String name : folders)
      {
        // The empty first segment makes the first candidate root plus /, so the root's own file is
        // read before any subfolder's.
        folder = folder + name + "/";
        Log.i("Parsing directory A: ", folder);
        if (new File(folder).isDirectory())
        {
          Log.i("Parsing directory B: ", folder);
          loadConfig(folder);
        }
      }
    }
  }
  
  /**
   * folder must end with / because the file name is appended directly; a missing or unreadable
   * file leaves every field unchanged.
   */
  public final void loadConfig(String folder)
  {
    File localFile = new File(folder + ".shtaccess");
    if ((localFile.exists() == false) || (localFile.canRead() == false)) {
      return;
    }
    Log.i("Found shtaccess", localFile.getPath());
    Properties localProperties = new Properties();
    try
    {
      FileInputStream localFileInputStream = new FileInputStream(localFile);
      localProperties.load(localFileInputStream);
      localFileInputStream.close();
    }
    catch (Exception localException1) {}
    try
    {
      if (localProperties.getProperty("_auth_enabled", "0").equals("true"))
      {
        this.authMode = 1;
        this.username = localProperties.getProperty("_auth_username", "");
        this.password = localProperties.getProperty("_auth_password", "");
        this.digestAuth = Boolean.parseBoolean(localProperties.getProperty("_auth_digest", Boolean.toString(false)));
        String[] splitUsernames = this.username.split(",");
        String[] splitPasswords = this.password.split(",");
        // Names and passwords pair by position only when their counts match: u1,u2 with p1,p2
        // gives two pairs, but u1,u2 with p1 makes the whole strings one pair, as does a text of
        // only commas, which splits to length 0.
        if ((splitUsernames.length == splitPasswords.length) && (splitUsernames.length != 0))
        {
          this.usernames = splitUsernames;
          this.passwords = splitPasswords;
        }
        else
        {
          this.usernames = new String[1];
          this.usernames[0] = this.username;
          this.passwords = new String[1];
          this.passwords[0] = this.password;
        }
      }
      else if (localProperties.getProperty("_auth_enabled", "0").equals("false"))
      {
        this.authMode = 2;
      }
      if (localProperties.getProperty("_dir_disablelisting", "0").equals("true"))
      {
        this.dirListing = 1;
      }
      else if (localProperties.getProperty("_dir_disablelisting", "0").equals("false"))
      {
        this.dirListing = 2;
      }
      if (localProperties.getProperty("_file_enablessi", "0").equals("true"))
      {
        this.ssiEnabled = 1;
      }
      else if (localProperties.getProperty("_file_enablessi", "0").equals("false"))
      {
        this.ssiEnabled = 2;
      }
      if (localProperties.getProperty("_dir_enabledirdownload", "0").equals("true"))
      {
        this.dirDownload = 1;
      }
      else if (localProperties.getProperty("_dir_enabledirdownload", "0").equals("false"))
      {
        this.dirDownload = 2;
      }
      if (localProperties.getProperty("_dir_enabledirupload", "0").equals("true"))
      {
        this.dirUpload = 1;
      }
      else if (localProperties.getProperty("_dir_enabledirupload", "0").equals("false"))
      {
        this.dirUpload = 2;
      }
      if (localProperties.getProperty("_file_enabledelete", "0").equals("true"))
      {
        this.fileDelete = 1;
      }
      else if (localProperties.getProperty("_file_enabledelete", "0").equals("false"))
      {
        this.fileDelete = 2;
      }
      if (localProperties.getProperty("_file_enablegzipcompression", "0").equals("true"))
      {
        this.gzipCompression = 1;
      }
      else if (localProperties.getProperty("_file_enablegzipcompression", "0").equals("false"))
      {
        this.gzipCompression = 2;
      }
      if (localProperties.getProperty("_file_disablemimetype", "0").equals("true"))
      {
        this.disableMimeType = 1;
      }
      else if (localProperties.getProperty("_file_disablemimetype", "0").equals("false"))
      {
        this.disableMimeType = 2;
      }
      if (localProperties.getProperty("_file_encryption_enable", "0").equals("true"))
      {
        this.encryption = 1;
        this.encryptionType = localProperties.getProperty("_file_encryption_type", "AES");
        int i = 0;
        try
        {
          // A value that is not an integer falls back to 100.
          i = Integer.parseInt(localProperties.getProperty("_file_encryption_iterations", "100"));
        }
        catch (Exception localException3)
        {
          i = 100;
        }
        this.iterations = i;
        // Salt, type and password are read only when a file enables encryption; a file that
        // disables it keeps whatever an ancestor set.
        this.salt = localProperties.getProperty("_file_encryption_salt", "This is a long constant phrase used as salt to create PBE key");
        
        this.encryptionPassword = localProperties.getProperty("_file_encryption_password", "");
      }
      else if (localProperties.getProperty("_file_encryption_enable", "0").equals("false"))
      {
        this.encryption = 2;
      }
      if (!localProperties.getProperty("_dir_allowedip", "").equals(""))
      {
        this.allowedIpText = localProperties.getProperty("_dir_allowedip", "");
        
        // Spaces are removed before splitting, so "a, b" becomes two entries; a value of only
        // commas splits to an empty array, and the raw text is kept as one entry instead.
        this.allowedIps = this.allowedIpText.replace(" ", "").split(",");
        if (this.allowedIps.length == 0)
        {
          this.allowedIps = new String[1];
          this.allowedIps[0] = this.allowedIpText;
        }
      }
      if (!localProperties.getProperty("_dir_blockedip", "").equals(""))
      {
        this.blockedIpText = localProperties.getProperty("_dir_blockedip", "");
        
        this.blockedIps = this.blockedIpText.replace(" ", "").split(",");
        if (this.blockedIps.length == 0)
        {
          this.blockedIps = new String[1];
          this.blockedIps[0] = this.blockedIpText;
        }
      }
      if (!localProperties.getProperty("_dir_defaultindex", "").equals(""))
      {
        this.defaultIndexText = localProperties.getProperty("_dir_defaultindex", "");
        
        // Only spaces next to commas are removed, so "index.html , home page.htm" gives index.html
        // and home page.htm, keeping the inner space.
        this.defaultIndexes = this.defaultIndexText.replace(" , ", ",").replace(" ,", ",").replace(", ", ",").split(",");
        if (this.defaultIndexes.length == 0)
        {
          this.defaultIndexes = new String[1];
          this.defaultIndexes[0] = this.defaultIndexText;
        }
      }
      return;
    }
    catch (Exception localException2)
    {
      // Fields assigned before the failure keep their new values.
      if (this.server != null) {
        this.server.sendError("Error parsing: " + localException2.getMessage(), "");
      }
      Log.i("ERR::", "a:" + localException2.getMessage());
    }
  }
  
  // Replaces every {{...}} directive in an SSI line with its value.
  public static String expandDirectives(String line, File file, RequestHandler handler)
  {
    // rest holds the text not yet scanned and expanded the output so far; every return gives
    // expanded plus rest.
    String rest = line;
    String expanded = "";
    try
    {
      String directive = "";
      String folder = "";
      String value = "";
      
      File localFile = null;
      // Relative paths in directives resolve against the folder of the served file, or against the
      // given path itself when it is not a regular file.
      if (file.isFile()) {
        folder = file.getParentFile().getPath();
      } else {
        folder = file.getPath();
      }
      if (!folder.endsWith("/")) {
        folder = folder + "/";
      }
      while (rest.contains("{{"))
      {
        // An opening {{ with no }} anywhere after it is left as literal text.
        if (!rest.contains("}}")) {
          return expanded + rest;
        }
        // Example: "Size: {{ filesize=a.txt }} bytes" splits into "Size: " and a tail, the tail
        // into " filesize=a.txt " and " bytes"; the trimmed directive becomes the length of a.txt,
        // and " bytes" is scanned next.
        String[] openSplit = rest.split("\\{\\{", 2);
        
        // If the only }} lies before the {{, this split yields one element, and reading
        // closeSplit[1] below throws into the outer catch.
        String[] closeSplit = openSplit[1].split("\\}\\}", 2);
        
        directive = closeSplit[0].trim();
        Log.i("AAA", "FOUND LINE 1:" + directive);
        // The trailing = in each prefix keeps them apart, so filemodifiedstring= never enters the
        // filemodified= branch; an unknown directive leaves value empty and is removed from the
        // line.
        if (directive.startsWith("include="))
        {
          String argument = directive.split("=", 2)[1];
          
          // Any argument starting with http, https included, is fetched as a URL; other arguments
          // are file paths, absolute when they start with /.
          if (argument.startsWith("http"))
          {
            value = UrlFetcher.fetch(argument);
          }
          else
          {
            if (argument.startsWith("/")) {
              localFile = new File(argument);
            } else {
              localFile = new File(folder + argument);
            }
            Log.i("AAA", "FOUND INCLUDE 1:" + folder + argument);
            if (localFile.isFile())
            {
              if (localFile.exists())
              {
                // Each included line gets a '\n', so non-empty included text ends with a newline;
                // a read error keeps the lines read so far.
                StringBuilder localStringBuilder = new StringBuilder();
                try
                {
                  BufferedReader localBufferedReader = new BufferedReader(new FileReader(localFile));
                  for (;;)
                  {
                    String included = localBufferedReader.readLine();
                    if (included == null) {
                      break;
                    }
                    localStringBuilder.append(included);
                    localStringBuilder.append('\n');
                  }
                  localBufferedReader.close();
                }
                catch (Exception localException2) {}
                value = localStringBuilder.toString();
              }
            }
          }
        }
        else if (directive.startsWith("var="))
        {
          String argument = directive.split("=", 2)[1];
          // These names report on the served file itself, on the device through android.os.Build,
          // or on the handler's clientAddress.
          if (argument.equals("allcommands"))
          {
            value = "include=(URL/Absolute path/Relative path) \rfilemodified=(Absolute path/Relative path) \rfilemodifiedstring=(Absolute path/Relative path) \rfilesize=(Absolute path/Relative path) \rfilesizestring=(Absolute path/Relative path) \rvar=(allcommands/myip/filemodified/filemodifiedstring/filesize/filesizestring/devicemodel/deviceandroidversion/deviceboard/devicebrand/devicename/devicemanufacturer/deviceproduct/deviceandroidcodename)";
          }
          else if (argument.equals("filemodified"))
          {
            value = String.valueOf(file.lastModified());
          }
          else if (argument.equals("filemodifiedstring"))
          {
            // Formatted in the device's default time zone.
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            value = localSimpleDateFormat.format(Long.valueOf(file.lastModified()));
          }
          else if (argument.equals("filesize"))
          {
            value = String.valueOf(file.length());
          }
          else if (argument.equals("filesizestring"))
          {
            value = String.valueOf(StorageUtils.formatSize(file.length()));
          }
          else if (argument.equals("devicemodel"))
          {
            value = String.valueOf(Build.MODEL);
          }
          else if (argument.equals("deviceandroidversion"))
          {
            value = String.valueOf(Build.VERSION.RELEASE);
          }
          else if (argument.equals("deviceboard"))
          {
            value = String.valueOf(Build.BOARD);
          }
          else if (argument.equals("devicebrand"))
          {
            value = String.valueOf(Build.BRAND);
          }
          else if (argument.equals("devicename"))
          {
            value = String.valueOf(Build.DEVICE);
          }
          else if (argument.equals("devicemanufacturer"))
          {
            value = String.valueOf(Build.MANUFACTURER);
          }
          else if (argument.equals("deviceproduct"))
          {
            value = String.valueOf(Build.PRODUCT);
          }
          else if (argument.equals("deviceandroidcodename"))
          {
            value = String.valueOf(Build.VERSION.CODENAME);
          }
          else if (argument.equals("myip"))
          {
            value = String.valueOf(handler.clientAddress);
          }
        }
        else if (directive.startsWith("filemodified="))
        {
          // A missing file leaves value empty, so the directive is removed from the line.
          String argument = directive.split("=", 2)[1];
          if (argument.startsWith("/")) {
            localFile = new File(argument);
          } else {
            localFile = new File(folder + argument);
          }
          if (localFile.exists()) {
            value = String.valueOf(localFile.lastModified());
          }
        }
        else if (directive.startsWith("filemodifiedstring="))
        {
          String argument = directive.split("=", 2)[1];
          if (argument.startsWith("/")) {
            localFile = new File(argument);
          } else {
            localFile = new File(folder + argument);
          }
          if (localFile.exists())
          {
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            value = localSimpleDateFormat.format(Long.valueOf(localFile.lastModified()));
          }
        }
        else if (directive.startsWith("filesize="))
        {
          String argument = directive.split("=", 2)[1];
          if (argument.startsWith("/")) {
            localFile = new File(argument);
          } else {
            localFile = new File(folder + argument);
          }
          if (localFile.exists()) {
            value = String.valueOf(localFile.length());
          }
        }
        else if (directive.startsWith("filesizestring="))
        {
          String argument = directive.split("=", 2)[1];
          if (argument.startsWith("/")) {
            localFile = new File(argument);
          } else {
            localFile = new File(folder + argument);
          }
          if (localFile.exists()) {
            value = String.valueOf(StorageUtils.formatSize(localFile.length()));
          }
        }
        // The value is not scanned again, so a file that includes itself ends here.
        expanded = expanded + openSplit[0] + value;
        rest = closeSplit[1];
        
        // Clearing value stops a result from carrying into the next directive when that one
        // matches nothing or names a missing file.
        value = "";
      }
    }
    catch (Exception localException1)
    {
      // On any exception the already expanded part is kept and the unscanned rest is returned as
      // it stands.
      handler.server.sendError("Parse error line: \"" + rest + "\". Error: " + localException1.getMessage(), handler.clientAddress);
      Log.i("dsafwe", "ERROR:" + localException1.getMessage());
    }
    return expanded + rest;
  }
}
