package com.seldetra.httpsftpsserver.files;

public final class FileEntry {
}
