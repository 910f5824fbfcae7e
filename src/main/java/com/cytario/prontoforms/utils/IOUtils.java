/*
 * Stream helpers that read a whole Reader or UTF-8 InputStream into a String, write a String as
 * UTF-8 and flush, and count or copy every byte of a stream in 4096-byte chunks. None of them
 * close the streams they are given, so callers close them, for example with closeQuietly.
 */
package com.cytario.prontoforms.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class IOUtils {
	private static final String CHARSET_UTF8 = "UTF-8";
	
	public static String readString(InputStream is) throws IOException {
		return readString(new InputStreamReader(is, CHARSET_UTF8));
	}

	public static String readString(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] charBuffer = new char[4096];
		int count;
		// The read may return fewer chars than the buffer holds, so only the first count chars are
		// appended; -1 marks the end.
		while ((count = reader.read(charBuffer)) != -1) {
			sb.append(charBuffer, 0, count);
		}
		return sb.toString();
	}

	public static void writeString(OutputStream os, String string) throws IOException {
		writeString(new OutputStreamWriter(os, CHARSET_UTF8), string);
	}
	
	public static void writeString(Writer writer, String string) throws IOException {
		writer.write(string);
		writer.flush();
	}

	public static long getBytesCount(InputStream is) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		long totalSize = 0;
		while ((len = is.read(buffer)) != -1) {
			totalSize += len;
		}
		return totalSize;
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		os.flush();
	}

	/**
	 * Any exception from close is swallowed, so this can run in a finally block without masking an
	 * earlier error.
	 */
	public static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}
}
