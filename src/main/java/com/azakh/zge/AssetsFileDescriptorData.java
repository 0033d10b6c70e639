/*
 * Plain holder with public fields; the code that opens the file fills all three for the engine.
 */
package com.azakh.zge;

import java.io.FileDescriptor;

/**
 * A file handed to the engine: the open descriptor and the byte range inside it.
 */
public class AssetsFileDescriptorData {
	public FileDescriptor FD;
	public long Offset;
	public long Length;
}
