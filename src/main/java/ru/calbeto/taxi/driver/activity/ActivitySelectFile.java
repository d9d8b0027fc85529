/*
 * File and folder browser built on ListActivity and set up entirely by intent extras: the start
 * folder, the row layout, and view and drawable ids. FileListAdapter lists one directory at a
 * time. Tapping a folder opens it, and tapping a file returns its path as the "result" extra with
 * RESULT_OK. In folder-only mode, tapping a real folder opens a dialog to select it, cancel or
 * open it; each choice goes to a listener holding the FileItem.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;

public class ActivitySelectFile extends ListActivity implements AdapterView.OnItemClickListener {
	FileListAdapter adapter;
	int listLayout;
	int imageViewId;
	int folderImageId;
	int fileImageId;
	int textViewId;
	String startFolder = "";
	boolean showFoldersOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			Intent intent = getIntent();
			// With no extras bundle, containsKey throws; the catch below logs the error and the
			// list stays empty.
			Bundle extras = intent.getExtras();
			if (extras.containsKey("start_folder")) 
				startFolder = extras.getString("start_folder");
			else startFolder = FileStorage.defaultFolder();
			if (extras.containsKey("show_folders_only")) 
				showFoldersOnly = extras.getBoolean("show_folders_only");
			// An absent int extra reads as 0, and a 0 text or image id makes the adapter skip that
			// view.
			listLayout = extras.getInt("list_layout");
			imageViewId = extras.getInt("list_id_image_view");
			folderImageId = extras.getInt("list_id_image_folder");
			fileImageId = extras.getInt("list_id_image_file");
			textViewId = extras.getInt("list_id_text_view");
			
			adapter = new FileListAdapter(this, this, listLayout, startFolder);
			setListAdapter(adapter);
			adapter.loadDirectory(startFolder);
			getListView().setOnItemClickListener(this);
		} catch (Exception e){
			ErrorLog.log("Ошибка при отображении"+
					" окна со списком файлов", e);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		FileItem item = (FileItem) adapter.getItem(position);
		// The first branch takes "..", any item when files are shown, and files in folder-only
		// mode. Only a real folder in folder-only mode reaches the confirm dialog.
		if (item.name.equalsIgnoreCase("..") || !showFoldersOnly|| item.type != 2) {
			// In folder-only mode a tapped file matches neither inner branch, so the tap does
			// nothing.
			if (item.type == 2) {
				adapter.loadDirectory(item.path);			}
			else if (!showFoldersOnly) {			// Работаем с файлами
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("result", item.path);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {		// Работа с директориями
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Вы хотите выбрать \"" + item.name + "\"?");
			// The dialog cannot be cancelled, so it closes only through one of its three buttons.
			builder.setCancelable(false);
			builder.setPositiveButton("Выбрать", new SelectFileOkListener(this, item));
			builder.setNeutralButton("Отмена", new SelectFileCancelListener(this));			
			builder.setNegativeButton("Открыть", new OpenFolderClickListener(this, item));
			builder.show();
		}

	}


}
