/*
 * Builds a text tree of the sizes of a directory and everything below it. getDirInfo walks the
 * file system recursively into DirectoryInfo and FileInfo nodes, whose children are kept in a
 * TreeSet ordered largest first. createLogString then prints one indented line per node, shows at
 * most ten children per directory and summarises the rest.
 */
package com.cytario.prontoforms.utils;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class FileSystemLogGenerator
{
	private static final int INDENTATION_SIZE = 5;
	private static final int TOP_FOLDERS_COUNT = 10;


	public String getFileSystemLog(String rootDirPath)
	{
		return getDirInfo(rootDirPath).createLogString();
	}

	private static String formatString(Object value, int indentation)
	{
		StringBuilder result = new StringBuilder();

		// Each level adds "|" right-aligned in five columns, and lines below the root also get
		// "__". So depth 2 gives "    |    |__name".
		for (int index = 1; index <= indentation; ++index) {
			result.append(String.format("%" + INDENTATION_SIZE + "s", "|"));
		}

		if (indentation > 0) {
			result.append("__");
		}

		result.append(value).append("\n");
		return result.toString();
	}

	private DirectoryInfo getDirInfo(String rootDirPath)
	{
		File rootDir = new File(rootDirPath);
		DirectoryInfo rootInfo = new DirectoryInfo();
		rootInfo.name = rootDir.getName();
		rootInfo.path = rootDir.getAbsolutePath();

		// listFiles returns null for an unreadable path or a non-directory, which leaves the node
		// with no children.
		File[] dirFiles = rootDir.listFiles();
		if (dirFiles != null) {
			for (File file : dirFiles) {
				if (file.isDirectory()) {
					// The child tree is complete before it is added. This matters because the
					// TreeSet reads the child's size on insert, and DirectoryInfo caches that
					// size.
					DirectoryInfo dirInfo = getDirInfo(file.getAbsolutePath());
					rootInfo.childInfo.add(dirInfo);
					++rootInfo.dirsCount;
				}
				else {
					FileInfo fileInfo = new FileInfo(file.getName(), file.getAbsolutePath(), file.length());
					rootInfo.childInfo.add(fileInfo);
					++rootInfo.filesCount;
				}
			}
		}

		return rootInfo;
	}


	private static class DirectoryInfo extends Info
	{
		Set<Info> childInfo = new TreeSet<>();
		long dirsCount;
		long filesCount;
		/**
		 * -1 means the total has not been computed yet. Once it is set, later changes to childInfo
		 * are not reflected.
		 */
		private long totalLength = -1;

		@Override
		long getTotalSize()
		{
			if (totalLength != -1) {
				return totalLength;
			}

			totalLength = 0;

			for (Info info : childInfo) {
				totalLength += info.getTotalSize();
			}

			return totalLength;
		}

		@Override
		public String toString()
		{
			return String.format(Locale.US, "%s - %s (%d folders, %d files)", name,
			  FileUtils.formatByteCount(getTotalSize()), dirsCount, filesCount);
		}

		String createLogString()
		{
			StringBuilder result = new StringBuilder();
			buildLogString(this, result, 0);
			return result.toString();
		}

		private static void buildLogString(Info rootInfo, StringBuilder text, int indentation)
		{
			text.append(formatString(rootInfo, indentation));

			int newIndentation = indentation + 1;

			if (rootInfo instanceof DirectoryInfo) {
				DirectoryInfo dirInfo = (DirectoryInfo) rootInfo;
				int counter = 0;

				for (Info info : dirInfo.childInfo) {
					// Children are sorted largest first, so the first zero-size child means all
					// the rest are empty too. For example, 15 non-empty children print 10 lines
					// followed by "... (5) more".
					if (counter >= TOP_FOLDERS_COUNT || info.getTotalSize() == 0) {
						int remaining = dirInfo.childInfo.size() - counter;
						if (remaining > 0) {
							text.append(formatString(String.format("... (%s) more", remaining), newIndentation));
						}
						break;
					}

					buildLogString(info, text, newIndentation);
					++counter;
				}
			}
		}
	}

	private static class FileInfo extends Info
	{
		long length;

		FileInfo(String name, String path, long length)
		{
			this.name = name;
			this.path = path;
			this.length = length;
		}

		@Override
		long getTotalSize()
		{
			return length;
		}

		@Override
		public String toString()
		{
			return String.format(Locale.US, "%s - %s", name, FileUtils.formatByteCount(getTotalSize()));
		}
	}

	private static abstract class Info implements Comparable<Info>
	{
		String name;
		String path;

		abstract long getTotalSize();

		@Override
		public int compareTo(Info another)
		{
			// The arguments are reversed to sort by descending size. Ties fall back to reversed
			// path order, and because the paths are distinct absolute paths, no sibling is dropped
			// from the set as a duplicate.
			int sizeCompare = Long.compare(another.getTotalSize(), getTotalSize());
			return sizeCompare == 0 ? another.path.compareTo(path) : sizeCompare;
		}
	}
}
