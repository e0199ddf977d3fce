package com.seldetra.httpsftpsserver.files;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator
  implements Comparator
{
  final FileEntry owner;
  
  FileNameComparator(FileEntry paramFileEntry)
  {
    this.owner = paramFileEntry;
  }
  
  public final int compare(Object paramObject1, Object paramObject2)
  {
    return ((File)paramObject1).getName().compareTo(((File)paramObject2).getName());
  }
}
