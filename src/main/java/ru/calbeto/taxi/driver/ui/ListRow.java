/*
 * A list row that names its layout and view type and fills a view.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;

public interface ListRow {

	void bindView(View view);

	int getLayoutId();
	
	int getViewType();
}
