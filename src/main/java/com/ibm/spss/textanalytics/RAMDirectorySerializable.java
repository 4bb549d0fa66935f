package com.ibm.spss.textanalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMDirectory;

/**
 * An in-memory index directory that can be turned into bytes and rebuilt from them. The bytes
 * hold the number of files, then each file's name, length and content.
 */
public class RAMDirectorySerializable extends RAMDirectory {

	public RAMDirectorySerializable() {
		super();
	}

	/**
	 * Rebuilds the files written by toBytes.
	 */
	public RAMDirectorySerializable(byte[] bytes) {
		super();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			int nbFiles = in.readInt();
			for (int i = 0; i < nbFiles; i++) {
				String name = in.readUTF();
				byte[] content = new byte[(int) in.readLong()];
				in.readFully(content);
				IndexOutput out = createOutput(name, IOContext.DEFAULT);
				try {
					out.writeBytes(content, content.length);
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("not a serialized index directory", e);
		}
	}

	/**
	 * @return the bytes of every file of the directory; close its writer first
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String[] names = listAll();
		out.writeInt(names.length);
		for (String name : names) {
			IndexInput in = openInput(name, IOContext.DEFAULT);
			try {
				byte[] content = new byte[(int) in.length()];
				in.readBytes(content, 0, content.length);
				out.writeUTF(name);
				out.writeLong(content.length);
				out.write(content);
			} finally {
				in.close();
			}
		}
		out.flush();
		return bytes.toByteArray();
	}
}
