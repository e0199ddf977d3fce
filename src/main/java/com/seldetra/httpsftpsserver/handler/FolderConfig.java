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
  public int authMode = 0;
  public String username = "";
  public String password = "";
  public String[] usernames = new String[0];
  public String[] passwords = new String[0];
  public boolean digestAuth = false;
  public int dirListing = 0;
  public int ssiEnabled = 0;
  public int dirDownload = 0;
  public int fileDelete = 0;
  public int dirUpload = 0;
  public int disableMimeType = 0;
  public int gzipCompression = 0;
  public int encryption = 0;
  public String encryptionType = "AES";
  public int iterations = 100;
  public String salt = "This is a long constant phrase used as salt to create PBE key";
  public String encryptionPassword = "";
  public String allowedIpText = "";
  public String[] allowedIps = new String[0];
  public String blockedIpText = "";
  public String[] blockedIps = new String[0];
  public String defaultIndexText = "";
  public String[] defaultIndexes = new String[0];
  WebServer server = null;
  
  public FolderConfig(WebServer paramWebServer, String paramString1, String paramString2)
  {
    this.server = paramWebServer;
    this.path = paramString2;
    this.root = paramString1;
    if (!this.path.startsWith("/")) {
      this.path = ("/" + this.path);
    }
    if (this.root.endsWith("/")) {
      this.root = this.root.substring(0, this.root.length() - 1);
    }
    if ((!paramString2.equals("")) && (!paramString1.equals(""))) {
      loadAncestors();
    }
  }
  
  // Loads the .shtaccess file of every directory from the root down to the requested path.
  private void loadAncestors()
  {
    String str1 = this.root;
    String str2 = this.path;
    String[] arrayOfString1 = str2.split("/");
    int i = arrayOfString1.length;
    if (i == 0)
    {
      String str3 = new StringBuilder(String.valueOf(str1)).append("/").toString();
      if (new File(str3).isDirectory())
      {
        Log.i("Parsing directory C: ", str3);
        loadConfig(str3);
      }
    }
    else
    {
      String str4 = str1;
      for (String str5 : arrayOfString1)
      {
        str4 = new StringBuilder(String.valueOf(str4)).append(str5).append("/").toString();
        Log.i("Parsing directory A: ", str4);
        if (new File(str4).isDirectory())
        {
          Log.i("Parsing directory B: ", str4);
          loadConfig(str4);
        }
      }
    }
  }
  
  public final void loadConfig(String paramString)
  {
    File localFile = new File(new StringBuilder(String.valueOf(paramString)).append(".shtaccess").toString());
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
        String[] arrayOfString1 = this.username.split(",");
        String[] arrayOfString2 = this.password.split(",");
        if ((arrayOfString1.length == arrayOfString2.length) && (arrayOfString1.length != 0))
        {
          this.usernames = arrayOfString1;
          this.passwords = arrayOfString2;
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
          i = Integer.parseInt(localProperties.getProperty("_file_encryption_iterations", "100"));
        }
        catch (Exception localException3)
        {
          i = 100;
        }
        this.iterations = i;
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
      if (this.server != null) {
        this.server.sendError("Error parsing: " + localException2.getMessage(), "");
      }
      Log.i("ERR::", "a:" + localException2.getMessage());
    }
  }
  
  // Replaces every {{...}} directive in an SSI line with its value.
  public static String expandDirectives(String paramString, File paramFile, RequestHandler paramRequestHandler)
  {
    String str1 = paramString;
    String str0 = "";
    try
    {
      String str2 = "";
      String str3 = "";
      String str4 = "";
      String str5 = "";
      String str6 = "";
      
      File localFile = null;
      if (paramFile.isFile()) {
        str5 = paramFile.getParentFile().getPath();
      } else {
        str5 = paramFile.getPath();
      }
      if (!str5.endsWith("/")) {
        str5 = new StringBuilder(String.valueOf(str5)).append("/").toString();
      }
      while (str1.contains("{{"))
      {
        if (!str1.contains("}}")) {
          return str0 + str1;
        }
        String[] arrayOfString1 = str1.split("\\{\\{", 2);
        
        String str7 = arrayOfString1[1];
        String[] arrayOfString2 = str7.split("\\}\\}", 2);
        
        str4 = arrayOfString2[0].trim();
        Log.i("AAA", "FOUND LINE 1:" + str4);
        if (str4.startsWith("include="))
        {
          String str8 = str4.split("=", 2)[1];
          
          if (str8.startsWith("http"))
          {
            str6 = UrlFetcher.fetch(str8);
          }
          else
          {
            if (str8.startsWith("/")) {
              localFile = new File(str8);
            } else {
              localFile = new File(new StringBuilder(String.valueOf(str5)).append(str8).toString());
            }
            Log.i("AAA", "FOUND INCLUDE 1:" + str5 + str8);
            if (localFile.isFile())
            {
              if (localFile.exists())
              {
                StringBuilder localStringBuilder = new StringBuilder();
                try
                {
                  BufferedReader localBufferedReader = new BufferedReader(new FileReader(localFile));
                  for (;;)
                  {
                    String str9 = localBufferedReader.readLine();
                    if (str9 == null) {
                      break;
                    }
                    localStringBuilder.append(str9);
                    localStringBuilder.append('\n');
                  }
                  localBufferedReader.close();
                }
                catch (Exception localException2) {}
                str6 = localStringBuilder.toString();
              }
            }
          }
        }
        else if (str4.startsWith("var="))
        {
          String str10 = str4.split("=", 2)[1];
          if (str10.equals("allcommands"))
          {
            str6 = "include=(URL/Absolute path/Relative path) \rfilemodified=(Absolute path/Relative path) \rfilemodifiedstring=(Absolute path/Relative path) \rfilesize=(Absolute path/Relative path) \rfilesizestring=(Absolute path/Relative path) \rvar=(allcommands/myip/filemodified/filemodifiedstring/filesize/filesizestring/devicemodel/deviceandroidversion/deviceboard/devicebrand/devicename/devicemanufacturer/deviceproduct/deviceandroidcodename)";
          }
          else if (str10.equals("filemodified"))
          {
            str6 = new StringBuilder(String.valueOf(paramFile.lastModified())).toString();
          }
          else if (str10.equals("filemodifiedstring"))
          {
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            str6 = localSimpleDateFormat.format(Long.valueOf(paramFile.lastModified()));
          }
          else if (str10.equals("filesize"))
          {
            str6 = new StringBuilder(String.valueOf(paramFile.length())).toString();
          }
          else if (str10.equals("filesizestring"))
          {
            str6 = new StringBuilder(String.valueOf(StorageUtils.formatSize(paramFile.length()))).toString();
          }
          else if (str10.equals("devicemodel"))
          {
            str6 = new StringBuilder(String.valueOf(Build.MODEL)).toString();
          }
          else if (str10.equals("deviceandroidversion"))
          {
            str6 = new StringBuilder(String.valueOf(Build.VERSION.RELEASE)).toString();
          }
          else if (str10.equals("deviceboard"))
          {
            str6 = new StringBuilder(String.valueOf(Build.BOARD)).toString();
          }
          else if (str10.equals("devicebrand"))
          {
            str6 = new StringBuilder(String.valueOf(Build.BRAND)).toString();
          }
          else if (str10.equals("devicename"))
          {
            str6 = new StringBuilder(String.valueOf(Build.DEVICE)).toString();
          }
          else if (str10.equals("devicemanufacturer"))
          {
            str6 = new StringBuilder(String.valueOf(Build.MANUFACTURER)).toString();
          }
          else if (str10.equals("deviceproduct"))
          {
            str6 = new StringBuilder(String.valueOf(Build.PRODUCT)).toString();
          }
          else if (str10.equals("deviceandroidcodename"))
          {
            str6 = new StringBuilder(String.valueOf(Build.VERSION.CODENAME)).toString();
          }
          else if (str10.equals("myip"))
          {
            str6 = new StringBuilder(String.valueOf(paramRequestHandler.clientAddress)).toString();
          }
        }
        else if (str4.startsWith("filemodified="))
        {
          String str11 = str4.split("=", 2)[1];
          if (str11.startsWith("/")) {
            localFile = new File(str11);
          } else {
            localFile = new File(new StringBuilder(String.valueOf(str5)).append(str11).toString());
          }
          if (localFile.exists()) {
            str6 = new StringBuilder(String.valueOf(localFile.lastModified())).toString();
          }
        }
        else if (str4.startsWith("filemodifiedstring="))
        {
          String str12 = str4.split("=", 2)[1];
          if (str12.startsWith("/")) {
            localFile = new File(str12);
          } else {
            localFile = new File(new StringBuilder(String.valueOf(str5)).append(str12).toString());
          }
          if (localFile.exists())
          {
            SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            str6 = localSimpleDateFormat.format(Long.valueOf(localFile.lastModified()));
          }
        }
        else if (str4.startsWith("filesize="))
        {
          String str13 = str4.split("=", 2)[1];
          if (str13.startsWith("/")) {
            localFile = new File(str13);
          } else {
            localFile = new File(new StringBuilder(String.valueOf(str5)).append(str13).toString());
          }
          if (localFile.exists()) {
            str6 = new StringBuilder(String.valueOf(localFile.length())).toString();
          }
        }
        else if (str4.startsWith("filesizestring="))
        {
          String str14 = str4.split("=", 2)[1];
          if (str14.startsWith("/")) {
            localFile = new File(str14);
          } else {
            localFile = new File(new StringBuilder(String.valueOf(str5)).append(str14).toString());
          }
          if (localFile.exists()) {
            str6 = new StringBuilder(String.valueOf(StorageUtils.formatSize(localFile.length()))).toString();
          }
        }
        str2 = arrayOfString1[0];
        str3 = arrayOfString2[1];
        
        // The value is not scanned again, so a file that includes itself ends here.
        str0 = new StringBuilder(String.valueOf(str0)).append(str2).append(str6).toString();
        str1 = str3;
        
        str6 = "";
      }
    }
    catch (Exception localException1)
    {
      paramRequestHandler.server.sendError("Parse error line: \"" + str1 + "\". Error: " + localException1.getMessage(), paramRequestHandler.clientAddress);
      Log.i("dsafwe", "ERROR:" + localException1.getMessage());
    }
    return str0 + str1;
  }
}
