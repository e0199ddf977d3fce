package com.seldetra.httpsftpsserver.files;

import org.apache.sshd.common.file.SshFile;
import org.apache.sshd.common.file.nativefs.NativeSshFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SFTP file: reads and writes start at any offset of one RandomAccessFile, which the stream
 * closes; each one is logged as a transfer.
 */
public final class FileEntry extends NativeSshFile {

	final FileView view;

	FileEntry(FileView view, String name, File file, String userName) {
		super(view, name, file, userName);
		this.view = view;
	}

	public final InputStream createInputStream(long offset) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		raf.seek(offset);
		view.owner.server.sendUpdate("Download: " + getAbsolutePath(), view.address);
		return new RandomAccessFileInputStream(this, raf.getFD(), raf);
	}

	/**
	 * Writes over the file from offset; sshd truncates first when the client asks it to.
	 */
	public final OutputStream createOutputStream(long offset) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(offset);
		view.owner.server.sendUpdate("Upload: " + getAbsolutePath(), view.address);
		return new RandomAccessFileOutputStream(this, raf.getFD(), raf);
	}

	public final List<SshFile> listSshFiles() {
		File[] files = file.listFiles();
		if (files == null)
			return null;
		Arrays.sort(files, new FileNameComparator(this));
		String folder = getAbsolutePath();
		if (!folder.endsWith("/"))
			folder += "/";
		List<SshFile> list = new ArrayList<SshFile>();
		for (int i = 0; i < files.length; i++)
			list.add(new FileEntry(view, folder + files[i].getName(), files[i], userName));
		return list;
	}
}
