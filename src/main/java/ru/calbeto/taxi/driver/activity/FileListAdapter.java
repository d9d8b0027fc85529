/*
 * Array adapter listing one directory's entries as FileItem rows for ActivitySelectFile.
 * loadDirectory replaces the contents and, unless the path is empty or "/", adds a ".." row
 * pointing to the parent. getView binds each row into the owner's configured layout and reuses
 * views through a ViewHolder tag. Layout, view ids and icon ids are read from the owner at bind
 * time, so they must be set before the list draws.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;

class FileListAdapter extends ArrayAdapter<FileItem> {

	String currentPath;
	Activity activity;
	final ActivitySelectFile owner;

	public FileListAdapter(ActivitySelectFile owner, Activity activity, int textViewResourceId, String initialPath) {
		super(activity, textViewResourceId, new Vector<FileItem>());
		this.owner = owner;
		currentPath = initialPath;
		this.activity = activity;				
	}

	public void loadDirectory(String newPath) {
		currentPath = newPath;			
		clear();
		// Entries keep the order FileStorage returns. A null result leaves only the ".." row.
		Vector<File> files = FileStorage.listFiles(currentPath, false, null);
		// Добавляем ссылку на .. (если ненулевой путь)
		if (!FormatUtils.isEmpty(currentPath)&& !currentPath.equalsIgnoreCase("/")){
			// For "/sdcard/DCIM" the last separator is at index 7, giving "/sdcard". For "/sdcard"
			// it is at 0, giving "", which becomes "/". A path needs a separator here, since -1
			// would make substring throw.
			int separator = currentPath.lastIndexOf(File.separator);
			String parent = currentPath.substring(0, separator);
			if (FormatUtils.isEmpty(parent)) parent = "/";
			add(new FileItem(owner, 2, "..", parent));
		} 
		if (files != null) {
			for (File ff : files) {
				if (ff.isDirectory())
					add(new FileItem(owner, 2, ff.getName(), ff.getAbsolutePath()));
				else
					add(new FileItem(owner, 1, ff.getName(), ff.getAbsolutePath()));
			}
		}
		notifyDataSetChanged();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
        try {
			// Get the data item for this position
			FileItem file = getItem(position);
			// try to reuse convertView if it's not  null, otherwise inflate it from our item layout
			// This gives us some performance gains by not always inflating a new view
			ViewHolder holder;
			// A recycled view is reused only when its tag is a ViewHolder; otherwise a new row is
			// inflated.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			} else {
				LayoutInflater inflater = activity.getLayoutInflater();
				// With a null root the attach flag has no effect, and the row's root layout params
				// are not applied.
				view = inflater.inflate(owner.listLayout, null, true);		
				holder = new ViewHolder(this);
				// A 0 id skips the lookup, leaving that holder field null and unbound below.
				if (owner.textViewId != 0)
					holder.label = (TextView) view.findViewById(owner.textViewId);
				if (owner.imageViewId != 0)
					holder.icon = (ImageView) view.findViewById(owner.imageViewId);
				view.setTag(holder);
			}
			// If binding fails, the inner catch still lets the view be returned, so the list keeps
			// a row.
			try{
	            // Lookup view for data population
	            if (holder.label != null) holder.label.setText(file.name);
	            // Populate the data into the template view using the data object
	            if (holder.icon != null ) 		
	            	holder.icon.setImageResource((file.type == 1) ? owner.fileImageId : owner.folderImageId);
			} catch (Exception e){
				ErrorLog.log("Ошибка при получении представления"+
						" для элемента списка файлов", e);
			}
    		return view;
		} catch (Exception e){
			ErrorLog.log("Ошибка при получении представления"+
					" для элемента списка файлов", e);    		
		}
    	return view;
    }

}
