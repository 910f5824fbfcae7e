package com.cytario.prontoforms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytario.prontoforms.content.BitmapLoaderTask;
import com.cytario.prontoforms.ui.PasscodeProtectedActivity;
import com.cytario.prontoforms.utils.FileUtils;
import com.cytario.prontoforms.utils.ImageUtil;
import com.cytario.prontoforms.utils.LangUtils;
import com.cytario.prontoforms.utils.Matcher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a directory and lets the user pick a file. Tapping a directory opens it, and tapping a
 * readable file returns its path and finishes. With imagesOnly set, only directories and image
 * files are listed.
 */
public class FileBrowserActivity extends PasscodeProtectedActivity
{
	private static final String EXTRA_FILEPATH = "prontoforms.intent.extra.FILEPATH";
	private static final String EXTRA_IMAGE_ONLY = "prontoforms.intent.extra.IMAGES_ONLY";
	private static final String STATE_FILENAME = "prontoforms.filename";
	private static final String STATE_IMAGE_ONLY = "prontoforms.image_only";
	private final ArrayList<File> directoryEntries = new ArrayList<File>();
	private Context context;
	private final File homeDirectory = Environment.getExternalStorageDirectory();
	private final File ExternalDirectory = Environment.getDataDirectory();
	private File currDirectory = homeDirectory;
	private File entryDirectory; // began with this directory
	private boolean imagesOnly;
	private ArrayAdapter<File> directoryList;
	
	public static Intent makeIntent(Context context, String filePath, boolean imagesOnly) {
		final Intent intent = new Intent(context, FileBrowserActivity.class);
		intent.putExtra(EXTRA_FILEPATH, filePath);
		intent.putExtra(EXTRA_IMAGE_ONLY, imagesOnly);
		return intent;
	}
	
	/**
	 * Same key as EXTRA_FILEPATH. The result is written into the launching intent, so the chosen
	 * path overwrites the path that was passed in.
	 */
	private static final String RESULT_FILEPATH = "prontoforms.intent.extra.FILEPATH";
	public static String getResultFilepath(final Intent intent) {
		return intent.getStringExtra(RESULT_FILEPATH);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.FileBrowserTitle));
		
		this.context = getApplicationContext();

		
		// First launch reads the extras. After recreation the saved directory is restored, so the
		// user stays where they had browsed to.
		if(savedInstanceState == null) {
			imagesOnly = getIntent().getBooleanExtra(EXTRA_IMAGE_ONLY, false);
			currDirectory = getInitializeDirectory(getIntent().getStringExtra(EXTRA_FILEPATH), imagesOnly);
		} else {
			imagesOnly = savedInstanceState.getBoolean(STATE_IMAGE_ONLY);
			currDirectory = new File(savedInstanceState.getString(STATE_FILENAME));
		}
		
		// Back key navigation stops at this directory. Going up from the menu moves it to the
		// parent.
		entryDirectory = new File(currDirectory.getPath());
		
		directoryList = new FileBrowserArrayAdapter(this, R.layout.file_browser_row, R.id.file_browser_row_label, directoryEntries);
		directoryList.setNotifyOnChange(false);// do not notify after each change, i.e. adding an entry, increases performance
		
		final ListView listView = (ListView) this.findViewById(android.R.id.list);
		listView.setSelectionAfterHeaderView();
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	            final String filename = directoryList.getItem(position).getPath();
	            // The extension keeps its period: "/a/b.jpg" gives ".jpg". With no period it stays
	            // null, which matches no entry. It is compared as-is against ImageFileExtensions.
	            final int lastPeriod = filename.lastIndexOf('.');
	            String extension = null;
	            if(lastPeriod >= 0) {
	                extension = filename.substring(lastPeriod);
	                
	            }
	            
	            final String[] extList = getResources().getStringArray(R.array.ImageFileExtensions);			
	            // open image files in the image viewer
	            if(Arrays.asList(extList).contains(extension)) {
	            	if(directoryList.getItem(position).isFile()) {
	            		ImageUtil.launchImageViewActivity(FileBrowserActivity.this, directoryList.getItem(position));
	            	}
	            }
	            
	            // Always consumes the long press, also for non-image entries, so no item click
	            // follows.
	            return true;
	        }
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens a directory or, for a file, returns it as the result.
				browse(directoryList.getItem(position));
			}
		});
		
		listView.setAdapter(directoryList);		
		browse(currDirectory);
    }
	
    @Override
	public void onResume() {
		super.onResume();
		// Re-list the current directory, its contents may have changed while paused.
		browse(currDirectory);
		directoryList.notifyDataSetChanged();
	}

	@Override 
	protected void onSaveInstanceState(final Bundle outState) {
		// Saves the directory currently shown, not entryDirectory. After recreation both start
		// from this one.
		outState.putString(STATE_FILENAME, currDirectory.getPath());
		outState.putBoolean(STATE_IMAGE_ONLY, imagesOnly);
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * For a directory, replaces the listed entries (newest first by last modified), updates the
	 * label and makes it currDirectory. An existing readable file is returned with RESULT_OK and
	 * the activity finishes. Anything else only shows a toast.
	 */
	private void browse(File file)
    {
    	if(file.isDirectory())
    	{
	    	directoryEntries.clear();
	    	
	    	final File[] entries;
	    	if (imagesOnly) {
	    		entries = file.listFiles(new PhotoFileFilter());
	    	} else {
	    		entries = file.listFiles();
	    	}

	    	// listFiles() can return null when the file refers to a directory but we lack the right to list files of this directory
	    	if(entries != null)
	    	{ 
	    		FileUtils.sortFilesByLastModified(entries, false); 
	    		for(final File entry : entries)
	    			directoryEntries.add(entry);
	    	}
	    	
	    	((TextView) findViewById(R.id.directory_label)).setText(file.getPath() + (file.equals(homeDirectory) ? "" : "/"));
            // Only directories become currDirectory, so a file that cannot be read leaves the
            // current listing in place.
            currDirectory = file;
            
            // Required because the adapter does not notify on change. Without this the list keeps
            // showing the previous directory.
            directoryList.notifyDataSetChanged();
    	}
    	else if(file.exists() && file.canRead())
    	{
    		// Return chosen filename.
    		Intent intent = getIntent();
    		// The path goes into the launching intent, and that intent is handed back with
    		// setResult.
    		intent.putExtra(RESULT_FILEPATH, file.getPath());
    		setResult(Activity.RESULT_OK, intent);
    		finish();
    	} else {
	        Toast.makeText(getBaseContext(), getString(R.string.FileBrowserCantReadFile), Toast.LENGTH_SHORT).show();
    	}
    }
	
	private File getInitializeDirectory(final String filepath, final boolean imagesOnly) {
		// An existing directory is used as is. If the path names a file, browsing starts in the
		// directory that contains it.
		if(TextUtils.isEmpty(filepath) == false && new File(filepath).exists()) {
			final File initial = new File(filepath);
			return initial.isDirectory() ? initial : initial.getAbsoluteFile().getParentFile();
		}

		// Images fall back to the app storage directory under external storage, created if absent.
		// The mkdirs result is not checked.
		if(imagesOnly) {
			File prontoformsDirectory = new File(Environment.getExternalStorageDirectory(), Constants.PRONTOFORMS_STORAGE_DIR);
			prontoformsDirectory.mkdirs();
			return prontoformsDirectory;
		} else {
			return homeDirectory;
		}
	}

	/**
	 * Shows the file full size in a dialog, or a folder/file icon for non-images. Tapping the
	 * image or the name button dismisses it.
	 */
	public void makePopUp(final File file) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(FileBrowserActivity.this);
		final LayoutInflater inflater = LayoutInflater.from(FileBrowserActivity.this);
		final View dialoglayout = inflater.inflate(R.layout.file_browser_fullimage_dialog, (ViewGroup) findViewById(R.id.layout_root)); 
		final ImageView imageView = (ImageView) dialoglayout.findViewById(R.id.fullimage);
		
		if(ImageUtil.isImageFile(file)){
			final View contentView = getWindow().getDecorView();
			final String imagePath = file.getPath();
			// The decoded image is bounded by the current window size.
			final BitmapLoaderTask task = new BitmapLoaderTask(imageView, contentView.getWidth(), contentView.getHeight(), false);
			task.execute(imagePath);
		}
		else{
			imageView.setImageResource((file.isDirectory() ? R.drawable.file_browser_folder : R.drawable.file_browser_file));
		}
		
	    // button labelled with the file name
	    builder.setPositiveButton(file.getName(), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which) {
	             dialog.dismiss();
	        }
		});
	    
	    final AlertDialog Dial = builder.create();
	    Dial.setView(dialoglayout);
	    
	    /*
	     * Allows to simply click pop-up to dismiss
	     */
	    imageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Dial.dismiss();
			}	    
		});
	    Dial.show();    
	}
	
	/**
	 * Nested Classes
	 */
		
	private static class PhotoFileFilter implements FileFilter {
		public boolean accept(final File file) {
			return file.isDirectory() || ImageUtil.isImageFile(file);
		}
	}
	
	/**
	 * Reuses row views, so every call must reset the icon, its tags and both labels for the
	 * current file.
	 */
	class FileBrowserArrayAdapter extends ArrayAdapter<File> {

        public FileBrowserArrayAdapter(Context context, int resource,  int textViewResourceId, List<File> objects) {
            super(context, resource, textViewResourceId, objects);
        }

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View row = convertView;
            if (row == null)
                row = LayoutInflater.from(getContext()).inflate(R.layout.file_browser_row, null);

            final File file = getItem(position);

            final ImageView icon = (ImageView) row.findViewById(R.id.icon);
            if(ImageUtil.isImageFile(file)) {
            	final String filePath = file.getPath();
            	// The keyed tag holds the path this icon currently shows. The matcher is true only
            	// while the tag still equals this path, and the tag changes when the row is reused
            	// for another file.
            	icon.setTag(R.id.tag_image_identifier, filePath);
            	// Thumbnails are requested at 80x80. A null return leaves the generic file icon in
            	// place.
            	if (ThumbnailLoader.getInstance().load(icon, filePath, 80, 80, false, new Matcher<ImageView>() {
            		@Override
            		public final boolean matches(ImageView candidate) {
            			return LangUtils.equals(filePath, (String)candidate.getTag(R.id.tag_image_identifier));
            		}
            	}) == null)
            		icon.setImageResource(R.drawable.file_browser_file);
            } else { 
            	// clear the id, image can be re-used for other files
            	icon.setTag(R.id.tag_image_identifier, null);
            	icon.setImageResource((file.isDirectory() ? R.drawable.file_browser_folder : R.drawable.file_browser_file));
            }
            
            // The unkeyed tag holds the File for the click listener, so a reused row opens its
            // current file.
            icon.setTag(file);
            icon.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					makePopUp((File)view.getTag());
				}	    
			});
			
            
            final TextView text = (TextView) row.findViewById(R.id.file_browser_row_label);
            text.setText(file.getName() + (file.isDirectory() ? "/" : ""));
            
            final TextView textView = (TextView) row.findViewById(R.id.file_browser_row_sublabel);
            if(file.isDirectory())
            	textView.setText("Directory");
            else {
            	// Bytes / 1024, e.g. 1536 bytes gives "1.50 kB". String.format uses the default
            	// locale, so the separator may be a comma.
            	final Double kb = (double) getItem(position).length() / 1024.;
            	textView.setText(String.format("File (%.2f kB)", kb));
            }
            
            return row;
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_browser, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: 
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			case R.id.browseHome:
				if(homeDirectory.equals(currDirectory))
					Toast.makeText(getBaseContext(), getString(R.string.FileBrowserAlreadyHome), Toast.LENGTH_SHORT).show();
				else
					browse(homeDirectory);
				return true;
			case R.id.browseUp:
			// For browseExternal, ExternalDirectory is listed first. The up step below then moves
			// to its parent, which is why the check compares against ExternalDirectory's parent.
			case R.id.browseExternal:
				if(item.getItemId() == R.id.browseExternal){
					if(ExternalDirectory.getParentFile().equals(currDirectory))
						Toast.makeText(getBaseContext(), getString(R.string.FileBroswerAlreadyRoot), Toast.LENGTH_SHORT).show();
					else
						browse(ExternalDirectory);
				}
				// both actions continue one level up
				if(homeDirectory.equals(currDirectory))
					Toast.makeText(getBaseContext(), getString(R.string.FileBrowserAlreadyHome), Toast.LENGTH_SHORT).show();
				else
				{
					final File parentDirectory = currDirectory.getParentFile();
					if(parentDirectory != null)
					{
						// Moves the back key limit up with the user.
						entryDirectory = new File(parentDirectory.getPath());
						browse(parentDirectory);
					}
					else
						Toast.makeText(getBaseContext(), getString(R.string.FileBroswerAlreadyRoot), Toast.LENGTH_SHORT).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back goes up one level unless at home or at entryDirectory. There it falls through to
		// the default handling.
		if((keyCode == KeyEvent.KEYCODE_BACK) && !currDirectory.equals(homeDirectory) && !currDirectory.equals(entryDirectory)) {
			browse(currDirectory.getParentFile());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
