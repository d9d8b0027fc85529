/*
 * Backs a list of photo-with-comment rows followed by one extra add button row. Each comment is a
 * Map with an "image" Bitmap and a "comment" String, held in comments. selectedIndex ties the
 * click listeners to the photo result: the change listener sets it to a row and the add listener
 * sets it to -1. PhotoPostTask then calls setImage for a selected row or addComment otherwise. Row
 * positions reach the row listeners through the ids that getView assigns to each row's views.
 */
package ru.calbeto.taxi.driver.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.ErrorLog;

class CommentAdapter extends BaseAdapter {
	final ActivityImageWithComments activity;

	/**
	 * Raw list of Map rows; it holds one item fewer than getCount, because the add button row is
	 * not stored here.
	 */
	ArrayList comments = new ArrayList();
	private LayoutInflater inflater;

	private ActivityImageWithComments owner;

	/**
	 * -1 means the next photo is appended as a new row; a value in range means it replaces that
	 * row's image.
	 */
	public int selectedIndex = -1;

	public CommentAdapter(ActivityImageWithComments activity,
			ActivityImageWithComments owner) {
		super();
		this.activity = activity;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.owner = owner;

	}

	void choosePhoto() {
		try {
			this.owner.showPhotoSourceDialog();
		} catch (Exception e) {
			ErrorLog.log("Не удалось получить снимок" , e);
		}
	}

	public void setImage(Bitmap bitmap) {

		// An out-of-range index is ignored and the selection is left as it is; after a replacement
		// it goes back to -1, so later photos append again.
		if (selectedIndex >= 0 && selectedIndex < comments.size()) {
			Map item = (Map) comments.get(selectedIndex);
			item.put("image", bitmap);
			selectedIndex = -1;
			notifyDataSetChanged();
		}
	}

	void addComment(Bitmap bitmap, String comment) {
		Map map = new HashMap();
		map.put("image", bitmap);
		map.put("comment", comment);
		comments.add(map);
		notifyDataSetChanged();
		activity.updateSendButton();
	}

	/**
	 * Перед вызовом этого метода нужно снять фокус ввода комментария, чтобы
	 * завалился onFocusChanging
	 */
	public ArrayList getComments() {
		return comments;
	}

	@Override
	public int getCount() {
		// One extra position for the add button: with 2 comments, positions 0 and 1 are rows and
		// position 2 is the button.
		return comments.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return (position < comments.size()) ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is only the add button at position comments.size(); every earlier position is a
		// comment row of type 0.
		return (position == comments.size()) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder holder = null;
		int type = getItemViewType(position);

		Map item = (type == 1) ? null : (Map) comments.get(position);

		if (convertView == null) {

			switch (type) {
			case 0:
				convertView = this.inflater.inflate(
						R.layout.image_with_comment_item, null);
				holder = new CommentViewHolder();

				
				
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.id_iwc_image);
				
				holder.commentView = (TextView) convertView
						.findViewById(R.id.id_iwc_comment);
				
				// The listener gets the Map seen when the view is inflated, but it saves into the
				// row found by the view id, so a recycled view still writes to its current
				// position.
				holder.commentView.setOnFocusChangeListener(new CommentFocusListener(this, item));

				holder.removeButton = (Button) convertView
						.findViewById(R.id.id_iwc_btn_remove);

				holder.removeButton
						.setOnClickListener(new RemoveCommentClickListener(this));

				holder.changeButton = (Button) convertView
						.findViewById(R.id.id_iwc_btn_change);

				holder.changeButton
						.setOnClickListener(new ChangeCommentClickListener(this));
				break;

			case 1:

				convertView = this.inflater.inflate(R.layout.button_app, null);

				((Button) convertView).setText("Добавить");

				convertView
						.setMinimumHeight(activity.getResources()
								.getDimensionPixelSize(R.dimen.buttons_height));

				((Button) convertView)
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources()
								.getDimensionPixelSize(
										R.dimen.buttons_text_height));

				((Button) convertView)
						.setOnClickListener(new AddCommentClickListener(this));
				
				break;
			}
			
			// The add button gets a null tag, so holder stays null when that view is recycled and
			// the row binding below is skipped.
			convertView.setTag(holder);
		} else
			holder = (CommentViewHolder) convertView.getTag();


		
		
		if (holder != null) {

			holder.imageView.setImageBitmap((Bitmap) ((Map) comments
					.get(position)).get("image"));

			holder.commentView.setText((String) ((Map) comments.get(position))
					.get("comment"));
			
			// Each row view carries its position as its id; the focus, remove and change listeners
			// read it back with getId.
			holder.commentView.setId(position);
			
			holder.removeButton.setId(position);
			
			holder.changeButton.setId(position);
			
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the list recycle comment rows and the add button separately, so
		// convertView always matches the layout for its position.
		return 2;
	}

}
