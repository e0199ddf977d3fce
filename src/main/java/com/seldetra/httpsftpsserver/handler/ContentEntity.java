/*
 * Streams one HTTP response body, either a single input stream or a TAR, TGZ or ZIP archive of a
 * directory's files. The single stream is copied raw or passed line by line through server-side
 * include expansion in FolderConfig.expandDirectives. writeTo wraps the output according to the
 * folder settings of the RequestHandler context: GZIP first, then a cipher on top, so data is
 * encrypted before it is compressed. The body is written once; consumed then makes isStreaming
 * report false, and consumeContent closes the source.
 */
package com.seldetra.httpsftpsserver.handler;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.entity.AbstractHttpEntity;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

public final class ContentEntity
  extends AbstractHttpEntity
{
  /**
   * Source for the plain and SSI branches; the archive branches ignore it and read directory
   * instead.
   */
  private final InputStream content;
  /**
   * Byte limit for the raw copy, where a negative value means copy until end of stream; the SSI
   * and archive branches ignore it.
   */
  private final long contentLength;
  private boolean consumed = false;
  RequestHandler context = null;
  /**
   * SSI expansion needs both this flag and folderSettings.ssiEnabled equal to 1.
   */
  boolean ssiEnabled = false;
  /**
   * Directory to archive, or the file or folder given to expandDirectives as the base for relative
   * paths.
   */
  File directory = null;
  /**
   * Empty means no archive, TAR and TGZ pick a tar stream, and any other value gives ZIP.
   */
  String archiveType = "";
  
  public ContentEntity(InputStream content, long contentLength, RequestHandler context, boolean ssiEnabled, File directory, String archiveType)
  {
    this.context = context;
    this.content = content;
    this.contentLength = contentLength;
    this.ssiEnabled = ssiEnabled;
    this.directory = directory;
    this.archiveType = archiveType;
  }
  
  public final void consumeContent()
    throws IOException
  {
    this.consumed = true;
    this.content.close();
  }
  
  public final InputStream getContent()
  {
    return this.content;
  }
  
  public final long getContentLength()
  {
    return this.contentLength;
  }
  
  public final boolean isRepeatable()
  {
    // Not repeatable because content is a one-shot stream that writeTo drains.
    return false;
  }
  
  public final boolean isStreaming()
  {
    return !this.consumed;
  }
  
  public final void writeTo(OutputStream outputStream)
    throws IOException
  {
    Cipher localCipher = null;
    if (outputStream == null) {
      throw new IllegalArgumentException("Output stream may not be null");
    }
    InputStream inputStream = this.content;
    
    // Folder settings use 1 for enabled, so 0 (unset) and 2 (explicitly off) both skip this
    // wrapper; being innermost, this GZIP stream compresses whatever the cipher above it writes.
    if (this.context.folderSettings.gzipCompression == 1)
    {
      this.context.server.sendUpdate("GZIP compression is on...", this.context.clientAddress);
      outputStream = new GZIPOutputStream(outputStream);
    }
    if (this.context.folderSettings.encryption == 1)
    {
      String keyAlgorithm = "PBEWITHSHAAND128BITAES-CBC-BC";
      if (this.context.folderSettings.encryptionType.equals("DES"))
      {
        keyAlgorithm = "PBEWITHSHAAND2-KEYTRIPLEDES-CBC";
        this.context.server.sendUpdate("Encryption is on: DES...", this.context.clientAddress);
      }
      else
      {
        this.context.server.sendUpdate("Encryption is on: AES...", this.context.clientAddress);
      }
      
      byte[] defaultSalt = "This is a long constant phrase used as salt to create PBE key".getBytes();
      // Uses the folder salt unless it is the empty string; getBytes uses the platform default
      // charset.
      byte[] saltBytes = !this.context.folderSettings.salt.equals("") ? this.context.folderSettings.salt.getBytes() : defaultSalt;
      
      char[] passwordChars = this.context.folderSettings.encryptionPassword.toCharArray();
      int iterationCount = this.context.folderSettings.iterations;
      // The same password, salt, iteration count (100 unless a .shtaccess sets another) and
      // 128-bit key length reproduce the same key.
      PBEKeySpec localPBEKeySpec = new PBEKeySpec(passwordChars, saltBytes, iterationCount, 128);
      SecretKey localSecretKey;
      try
      {
        localSecretKey = SecretKeyFactory.getInstance(keyAlgorithm).generateSecret(localPBEKeySpec);
      }
      catch (Exception localException1)
      {
        Log.i("Errorx1", localException1.getMessage());
        localSecretKey = null;
      }
      SecureRandom localSecureRandom = new SecureRandom();
      try
      {
        // The PBE cipher keeps the IV derived from password and salt; the plain AES/DESede name
        // may go to a provider that picks a random IV, which the client never gets.
        localCipher = Cipher.getInstance(keyAlgorithm);
      }
      catch (Exception localException4)
      {
        Log.i("Error1", localException4.getMessage());
      }
      try
      {
        localCipher.init(Cipher.ENCRYPT_MODE, localSecretKey, localSecureRandom);
      }
      catch (Exception localException5)
      {
        Log.i("Error2", localException5.getMessage());
      }
      // Because this wraps the GZIP stream, plaintext is encrypted first and the ciphertext is
      // then compressed; closing the outermost stream later writes the final cipher block and the
      // GZIP trailer.
      outputStream = new CipherOutputStream(outputStream, localCipher);
    }
    if (this.archiveType.equals(""))
    {
      if ((this.ssiEnabled == true) && (this.context.folderSettings.ssiEnabled == 1))
      {
        this.context.server.sendUpdate("SSI is on...", this.context.clientAddress);
        // Reading and writing use the platform default charset; readLine drops each terminator and
        // a single '\n' is written back, so CRLF text goes out with LF endings and a last line
        // gains one.
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        BufferedWriter localBufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
        for (;;)
        {
          String line = localBufferedReader.readLine();
          if (line == null) {
            break;
          }
          localBufferedWriter.append(FolderConfig.expandDirectives(line, this.directory, this.context));
          localBufferedWriter.append('\n');
        }
        localBufferedWriter.flush();
        // Closing the writer closes the whole output chain, which completes any cipher and GZIP
        // layers.
        localBufferedWriter.close();
        localBufferedReader.close();
      }
      else
      {
        byte[] buffer = new byte[2048];
        // For a negative length this copies to end of stream; remaining then starts negative, so
        // the bounded loop below is skipped.
        if (this.contentLength < 0L) {
          for (;;)
          {
            int m = inputStream.read(buffer);
            if (m == -1) {
              break;
            }
            outputStream.write(buffer, 0, m);
          }
        }
        long remaining = this.contentLength;
        // Copies at most contentLength bytes in chunks of up to 2048: for 5000 bytes the reads ask
        // for 2048, 2048 and 904, and an early -1 ends the copy short.
        while (remaining > 0L)
        {
          int j = inputStream.read(buffer, 0, (int)Math.min(2048L, remaining));
          if (j == -1) {
            break;
          }
          outputStream.write(buffer, 0, j);
          remaining -= j;
        }
        // Closing finishes any cipher and GZIP layers and closes the response stream.
        outputStream.close();
      }
    }
    else if ((this.archiveType.equals("TAR")) || (this.archiveType.equals("TGZ")))
    {
      TarOutputStream localTarOutputStream;
      if (this.archiveType.equals("TGZ"))
      {
        this.context.server.sendUpdate("Archive is on: TGZ...", this.context.clientAddress);
        // For TGZ the tar data gets its own GZIP layer, sitting above the optional cipher and
        // compression set up earlier.
        localTarOutputStream = new TarOutputStream(new BufferedOutputStream(new GZIPOutputStream(outputStream)));
      }
      else
      {
        this.context.server.sendUpdate("Archive is on: TAR...", this.context.clientAddress);
        localTarOutputStream = new TarOutputStream(new BufferedOutputStream(outputStream));
      }
      // Only direct children are archived; listFiles returns null when the path cannot be listed,
      // and an empty archive is then still closed.
      File[] files = this.directory.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++)
        {
          File localFile = files[i];
          // Subdirectories and unreadable files are skipped, and entries carry the bare file name,
          // so the archive is flat.
          if ((localFile.canRead()) && (localFile.isFile()))
          {
            localTarOutputStream.putNextEntry(new TarEntry(localFile, localFile.getName()));
            BufferedInputStream localBufferedInputStream = new BufferedInputStream(new FileInputStream(localFile));
            byte[] buffer = new byte[2048];
            try
            {
              for (;;)
              {
                int k = localBufferedInputStream.read(buffer);
                if (k == -1) {
                  break;
                }
                localTarOutputStream.write(buffer, 0, k);
              }
              localTarOutputStream.flush();
            }
            finally
            {
              localBufferedInputStream.close();
            }
          }
        }
      }
      localTarOutputStream.close();
    }
    else
    {
      this.context.server.sendUpdate("Archive is on: ZIP...", this.context.clientAddress);
      // Reached for any archiveType other than empty, TAR or TGZ.
      ZipOutputStream localZipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
      
      byte[] buffer = new byte[2048];
      
      File[] files = this.directory.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++)
        {
          File localFile = files[i];
          if ((localFile.canRead()) && (localFile.isFile()))
          {
            FileInputStream localFileInputStream = new FileInputStream(localFile);
            BufferedInputStream localBufferedInputStream = new BufferedInputStream(localFileInputStream, 2048);
            try
            {
              ZipEntry localZipEntry = new ZipEntry(localFile.getName());
              // putNextEntry closes the previous entry first, so no explicit closeEntry is needed.
              localZipOutputStream.putNextEntry(localZipEntry);
              int k;
              while ((k = localBufferedInputStream.read(buffer, 0, 2048)) != -1) {
                localZipOutputStream.write(buffer, 0, k);
              }
            }
            finally
            {
              localBufferedInputStream.close();
            }
          }
        }
      }
      // close finishes the last entry and writes the ZIP central directory, then closes the
      // wrapped streams, including any cipher and GZIP layers.
      localZipOutputStream.close();
    }
    // Marks the body as written, so isStreaming now returns false.
    this.consumed = true;
  }
}
