/*
 * Orders File objects by their bare name with String.compareTo, so the order is case-sensitive and
 * ignores the parent path.
 */
package com.seldetra.httpsftpsserver.files;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator
  implements Comparator
{
  final FileEntry owner;
  
  FileNameComparator(FileEntry owner)
  {
    this.owner = owner;
  }
  
  public final int compare(Object file1, Object file2)
  {
    return ((File)file1).getName().compareTo(((File)file2).getName());
  }
}
