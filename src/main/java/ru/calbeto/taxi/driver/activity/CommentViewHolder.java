/*
 * Caches the four views of one comment row; it is stored as the row view's tag so getView can
 * reuse them.
 */
package ru.calbeto.taxi.driver.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CommentViewHolder {
	
	ImageView imageView;
	TextView commentView;

	Button removeButton;
	Button changeButton;
}
