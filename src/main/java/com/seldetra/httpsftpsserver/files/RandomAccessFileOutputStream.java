/*
 * Writes through the descriptor of an already opened RandomAccessFile as a FileOutputStream, so
 * closing this stream also releases that file.
 */
package com.seldetra.httpsftpsserver.files;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class RandomAccessFileOutputStream
  extends FileOutputStream
{
  final FileEntry owner;
  private final RandomAccessFile file;
  
  RandomAccessFileOutputStream(FileEntry owner, FileDescriptor descriptor, RandomAccessFile file)
  {
    // Writes go through the given descriptor, so they land at that file's current position and
    // move it.
    super(descriptor);
    this.owner = owner;
    this.file = file;
  }
  
  // Also closes the random access file that owns the descriptor.
  public final void close()
    throws IOException
  {
    super.close();
    this.file.close();
  }
}
