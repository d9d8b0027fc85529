/*
 * State wrapping one given view: the constructor casts it to OrderItem, enables it and narrows the
 * int type to a byte, and buildView returns that same view each time.
 */
package ru.calbeto.taxi.driver.state;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.OrderItem;

public class DialogState extends AppState {
	
	OrderItem view;
	
	public DialogState(MessageListener owner, BaseItem item, int type) {
		super(owner);
		view = (OrderItem)item;
		this.type = Integer.valueOf(type).byteValue();
		view.enabled = true;
	}

	@Override
	public BaseItem buildView() {		
		return view;
	}
}
