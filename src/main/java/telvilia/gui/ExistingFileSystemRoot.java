package telvilia.gui;

import java.io.File;

// A file system root that always reports itself as existing
class ExistingFileSystemRoot
	extends FileSystemViewExtended.FileSystemRoot
{
	/**
	 * FileSystemRoot is an inner class of FileSystemViewExtended, so it needs an enclosing
	 * instance.
	 */
	ExistingFileSystemRoot( FileSystemViewExtended outer, File file)
	{ outer.super( file); }
	public boolean exists() { return true; }
};
