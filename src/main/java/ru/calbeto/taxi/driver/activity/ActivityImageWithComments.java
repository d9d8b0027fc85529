/*
 * Screen for composing an image message: a list backed by a CommentAdapter, with send and cancel
 * buttons below it. A source dialog offers camera or gallery, and the pick goes to a
 * PhotoSourceDialogListener. The chosen image comes back through onActivityResult, where its EXIF
 * orientation and the server-configured size limits shape a Picasso request. That request is
 * handed to PhotoLoadTask on a new thread. updateSendButton runs once in onCreate and after each
 * RESULT_OK result, and shows send only when the adapter holds more than one item.
 */
package ru.calbeto.taxi.driver.activity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.adapter.TextListAdapter;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.Logger;

public class ActivityImageWithComments  extends ActivityBase {
	CommentAdapter imageAdapter;
	ActivityImageWithComments self;
	ImgButton sendButton;
	ImgButton cancelButton;
	View buttonsPanel; 

	@Override
	protected int getLayoutResId() {
		return R.layout.list_with_send_button;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.title_send_mms);
	}

	@Override
	protected String getSubtitleText() {
		return "";
	}

    /**
     * Send is shown only from two items up: a count of 1 hides it and 2 shows it. Any exception is
     * logged rather than thrown, including the one raised if this runs before onCreate has set the
     * adapter.
     */
    void updateSendButton() {
    	try{
    		if (imageAdapter.getCount() > 1) sendButton.setVisibility(View.VISIBLE);
    		else sendButton.setVisibility(View.GONE);
    	} catch (Exception e) {
    		Logger.logException(e);
		}
    }
	

	// /////////////////////////////////////////////////////////////////////////////////
	// Камера/галерея
	// /////////////////////////////////////////////////////////////////////////////////

	public void showPhotoSourceDialog() {
		// Items are added in order, so the listener sees position 0 for camera and 1 for gallery.
		// The -1 leaves no item preselected, and the same listener also receives the cancel
		// button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<String> variants = new Vector<String>();
		variants.add(getString(R.string.image_source__camera));
		variants.add(getString(R.string.image_source__gallery));
		int defaultVariant = -1;
		builder.setSingleChoiceItems(new TextListAdapter(this, variants),
				defaultVariant, choiceListener);
		builder.setNegativeButton(R.string.command_cancel, choiceListener);
		AlertDialog dialog = builder.create();
		dialog.show();
		// Runs after show() so the dialog's buttons already exist when they are sized.
		DialogUtil.setButtonSizes(this, dialog, true, true);
	}

	/**
	 * Id that onCreateDialog recognises to build the camera/gallery list; the dialog it builds is
	 * kept in the dialog field below.
	 */
	final int dialogId = 0x00000001;
	Dialog dialog;

    /**
     * One instance serves both dialog builders, for item picks and for the cancel button.
     */
    DialogInterface.OnClickListener choiceListener = new PhotoSourceDialogListener(this);
	
	/**
	 * Each image gets its own new thread. The request is only configured here, and PhotoLoadTask
	 * receives it together with this activity.
	 */
	private void processImageInBackground(RequestCreator originalBitmap) {
		
		Thread operation = new Thread(new PhotoLoadTask(this, originalBitmap));
		operation.start();
	}

	/**
	 * Width and height limits both depend on photoSizeMode; width also uses photoMaxWidth and height uses
	 * photoMaxHeight.
	 */
	protected int getMaxWidth(){
		ServerConfig conf = ServerConfig.getInstance();
		return CameraLauncher.maxWidth(conf.photoSizeMode, conf.photoMaxWidth);
	}
	
	protected int getMaxHeight(){
		ServerConfig conf = ServerConfig.getInstance();
		return CameraLauncher.maxHeight(conf.photoSizeMode, conf.photoMaxHeight);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled camera or gallery, are ignored, and
		// the send button is not refreshed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Camera branch. It reads the file at FileStorage.cameraPhotoPath, and if that file is
			// absent nothing is processed.
			case 65282: {
				File cameraOutput = new File(FileStorage.cameraPhotoPath);
				if (cameraOutput.exists()) {
					int height = getMaxHeight();
					int width = getMaxWidth();
					ExifInterface exif;
					try {
						exif = new ExifInterface(cameraOutput.getAbsolutePath());
						// The orientation tag defaults to normal when absent. exifToDegrees turns
						// the tag into degrees, and the negated value is passed to rotate.
						int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						rotation = CameraLauncher.exifToDegrees(rotation);
						// The Picasso request is built lazily: it is resized to the configured
						// limits and scaled with centerInside, which fits it inside them and keeps
						// the aspect ratio.
						processImageInBackground(Picasso.with(this).load(cameraOutput).rotate(rotation*-1).resize(height, width).centerInside());
					} catch (IOException e) {
						// A failed EXIF read drops this photo and reports it through onTrace
						// instead of loading the image unrotated.
						onTrace(getString(R.string.error__processing_image_from_camera));
					}

				}
				break;

			}
			// Gallery branch. It resolves the returned Uri to a file path through the MediaStore
			// DATA column. A null intent does nothing; a Uri with no row or no path there is logged
			// like an unreadable file.
			case 65283: {
				if (data != null) {
					try {
						Uri imageUri = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// Only the DATA column is requested, and the first row of the cursor
						// supplies the file path.
						Cursor cursor = this.getContentResolver().query(imageUri,
								filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
						cursor.close();
						int height = getMaxHeight();
						int width = getMaxWidth();
						ExifInterface exif = new ExifInterface(picturePath);
						int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						rotation = CameraLauncher.exifToDegrees(rotation);
						
						processImageInBackground(Picasso.with(this).load(new File(picturePath)).rotate(rotation*-1).resize(height, width).centerInside());
					} catch (Exception e) {
						ErrorLog.log(
								getString(R.string.error__load_photo_failure), e);
					}
				}
				break;
			}
			default:
				// Unknown request codes go to ActivityBase; the send button is still refreshed
				// afterwards.
				super.onActivityResult(requestCode, resultCode, data);
			}
			updateSendButton();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Window wind = getWindow();
		// Adjust-pan keeps the window size fixed and shifts the content so a focused field stays
		// visible above the soft keyboard.
		wind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		ListView listView = (ListView) findViewById(R.id.listView1);
		buttonsPanel = findViewById(R.id.buttons);
		sendButton = (ImgButton) findViewById(R.id.buttonSend);
		// Button captions come from ResourceStore by numeric key, not from R.string.
		sendButton.setText(ResourceStore.getString(this, (short) 197));
		sendButton.setOnClickListener(new ConfirmClickListener(this));
		cancelButton = (ImgButton) findViewById(R.id.buttonCancel);
		cancelButton.setText(ResourceStore.getString(this, (short) 189));
		cancelButton.setOnClickListener(new PhotoCancelClickListener(this));
		if (listView != null){
			// Together these let focusable views inside list rows, such as text inputs, take
			// focus, with the list itself offered focus first.
			listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			listView.setItemsCanFocus(true);
		}
		imageAdapter = new CommentAdapter(this, this);
		listView.setAdapter(imageAdapter);
		self = this;
		// Sets the send button's first visibility from the new adapter's count.
		updateSendButton();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Any id other than dialogId still gets a dialog, with only a cancel button and no items.
		// Each call overwrites the dialog field.
		switch (id) {
		case dialogId: {
			List<String> variants = new Vector<String>();
			variants.add(getString(R.string.image_source__camera));
			variants.add(getString(R.string.image_source__gallery));
			int defaultVariant = -1;
			builder.setSingleChoiceItems(new TextListAdapter(this, variants),
					defaultVariant, choiceListener);
			break;
		}
		}

		builder.setNegativeButton(R.string.command_cancel, choiceListener);
		dialog = builder.create();
		this.dialog = dialog;
		return dialog;
	}
	@Override
	protected void refreshOnStart() {
		super.refreshOnStart();
	}
}
