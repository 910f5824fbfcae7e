/*
 * Names a location within a form as a slash-separated string such as /page=p/section=s/question=q,
 * and repeated page segments describe nesting. Builder grows that string segment by segment. Both
 * constructors parse it with PATH_PATTERN into a list of Entry objects, one per match. Parceling
 * writes only the string and parses it again on read, and equality and hashing also use only the
 * string. getParent rebuilds a path from every entry but the last.
 */
package com.cytario.prontoforms.ui.form;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytario.prontoforms.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormPath implements Parcelable
{
	public static class Builder
	{
		private StringBuilder mPath;

		public Builder()
		{
			mPath = new StringBuilder();
		}

		/**
		 * Seeds the builder with this path so that further calls extend it.
		 */
		private Builder(FormPath path)
		{
			mPath = new StringBuilder();
			mPath.append(path.getPath());
		}

		public Builder page( String pageId )
		{
			mPath.append( "/page=" ).append( pageId );
			return this;
		}

		public Builder section( String sectionId )
		{
			mPath.append( "/section=" ).append( sectionId );
			return this;
		}

		public Builder question( String questionId )
		{
			mPath.append( "/question=" ).append( questionId );
			return this;
		}

		public Builder footer()
		{
			mPath.append( "/footer" );
			return this;
		}

		public Builder row( int rowIndex )
		{
			mPath.append( "/row=" ).append( rowIndex );
			return this;
		}

		public FormPath build()
		{
			return new FormPath( mPath.toString() );
		}

		/**
		 * A row index takes the place of footer and question, mirroring the regex alternation. A
		 * question or row with no section id is dropped.
		 */
		private Builder appendEntry( FormPath.Entry entry )
		{
			page( entry.mPageId );
			if( entry.mSectionId != null )
			{
				section( entry.mSectionId );
				if( entry.mRowIndex != null )
				{
					row( entry.mRowIndex );
				}else{
					if( entry.mIsFooter) footer();
					if( entry.mQuestionId != null )
					{
						question( entry.mQuestionId );
					}
				}
			}
			return this;
		}
	}

	public static class Entry
	{
		private String mPageId;
		private String mSectionId;
		private String mQuestionId;
		private boolean mIsFooter;
		private Integer mRowIndex;

		Entry( String pageId, String sectionId, String questionId, boolean isFooter, Integer rowIndex )
		{
			mPageId = pageId;
			mSectionId = sectionId;
			mQuestionId = questionId;
			mIsFooter = isFooter;
			mRowIndex = rowIndex;
		}

		public String getPageId()
		{
			return mPageId;
		}

		public String getSectionId()
		{
			return mSectionId;
		}

		public String getQuestionId()
		{
			return mQuestionId;
		}

		public boolean isFooter()
		{
			return mIsFooter;
		}

		public Integer getRowIndex()
		{
			return mRowIndex;
		}

		@Override
		public String toString()
		{
			return "Entry{" +
					"mPageId='" + mPageId + '\'' +
					", mSectionId='" + mSectionId + '\'' +
					", mQuestionId='" + mQuestionId + '\'' +
					", mIsFooter=" + mIsFooter +
					", mRowIndex=" + mRowIndex +
					'}';
		}
	}

	/**
	 * Groups: 1 is page, 3 is section, 6 is a question directly under the section, 7 is row
	 * digits, 8 is footer, and 10 is a question after the footer. Each match covers one page
	 * segment with its optional tail. For example, /page=a/section=b/row=3 yields page a, section
	 * b, row 3.
	 */
	private static final Pattern PATH_PATTERN = Pattern.compile("/page=([^/]+)(/section=([^/]+)(/(question=([^/]+)|row=(\\d+)|(footer)(/question=([^/]+))?))?)?");

	/**
	 * Filled only by parseRowPath. getEntries returns this same list, not a copy.
	 */
	private List<Entry> mEntries = new ArrayList<>();
	private final String mPath;

	public static final Parcelable.Creator<FormPath> CREATOR = new Parcelable.Creator<FormPath>() {
		public FormPath createFromParcel(Parcel in) {
			return new FormPath(
					in );
		}

		public FormPath[] newArray(int size) {
			return new FormPath[size];
		}
	};

	protected FormPath(Parcel in)
	{
		mPath = in.readString();
		// Only the string is read, matching writeToParcel, so the entries are derived again on
		// arrival.
		parseRowPath();
	}

	private FormPath(String path)
	{
		mPath = path;
		parseRowPath();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mPath);
	}

	/**
	 * Returns the first entry whose section id matches, or null when none does.
	 */
	public Entry getEntry(String sectionId)
	{
		for (Entry entry : mEntries)
		{
			if (LangUtils.equals(sectionId, entry.getSectionId()))
			{
				return entry;
			}
		}
		return null;
	}

	public List<Entry> getEntries()
	{
		return mEntries;
	}

	public Entry getLastEntry()
	{
		return mEntries.isEmpty() ? null : mEntries.get(mEntries.size() - 1);
	}

	private String getPath()
	{
		return mPath;
	}

	private void parseRowPath()
	{
		// Cleared first so the list mirrors mPath alone. An empty path leaves no entries.
		mEntries.clear();
		if (!LangUtils.isEmpty(mPath))
		{
			Matcher matcher = PATH_PATTERN.matcher(mPath);
			// find() moves to each successive match, so text between segments that does not fit
			// the pattern is skipped.
			while (matcher.find())
			{
				String pageId = matcher.group(1);
				String sectionId = matcher.group(3);
				boolean isFooter = "footer".equals(matcher.group(8));
				// For example, /page=a/section=b/footer/question=q sets group 8 to footer and
				// group 10 to q, while group 6 stays null.
				String questionId = matcher.group( isFooter ? 10: 6 );
				// Row digits too large for an int make Integer.valueOf throw NumberFormatException
				// out of the constructor.
				Integer rowIndex = matcher.group(7) == null ? null : Integer.valueOf(matcher.group(7));
				mEntries.add(new Entry(pageId, sectionId, questionId, isFooter, rowIndex));
			}
		}
	}

	public Builder builder()
	{
		return new Builder(this);
	}

	/**
	 * For example, /page=a/section=b/row=2/page=c/section=d/question=q gives
	 * /page=a/section=b/row=2. Paths with fewer than two entries have no parent.
	 */
	public FormPath getParent()
	{
		if (mEntries.size() < 2)
		{
			return null;
		}
		Builder builder = new Builder();
		for (int i = 0; i < mEntries.size() - 1; i++)
		{
			builder.appendEntry( mEntries.get( i ) );
		}
		return builder.build();
	}

	/**
	 * True when any entry's page id or section id equals id. The page id comes from a required
	 * regex group, so it is never null here.
	 */
	public boolean containsParent(String id)
	{
		for (Entry e : mEntries)
		{
			// A page-only entry has no section id
			if (e.getPageId().equals(id) || LangUtils.equals(id, e.getSectionId()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return mPath;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof FormPath)) return false;

		FormPath formPath = (FormPath) o;

		// Compares raw strings, so two texts that parse to the same entries but differ in spelling
		// are unequal.
		return mPath.equals( formPath.mPath );
	}

	@Override
	public int hashCode()
	{
		return mPath.hashCode();
	}

	/**
	 * Returns true when called with no paths.
	 */
	public static boolean isParentCommon( String parentId, FormPath... paths )
	{
		for( FormPath path: paths )
		{
			if( !path.containsParent( parentId ) )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
}
