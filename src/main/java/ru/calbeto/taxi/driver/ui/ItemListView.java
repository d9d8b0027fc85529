/*
 * Holds one list screen: its editable items (ListItem objects), the entries it shows and the
 * subset marked selected, optional fence points, and a pending data buffer. createItems or
 * addEntry fill shown and selected from id lists, allowed types and labels. getAvailable and
 * getDisplayItems then filter what getAvailableItems returns by CodeFilter, the autoFilter rule,
 * duplicate names and per-id overrides. applyUpdates applies add, remove and update records to
 * items by key, ignoring case, and keeps them ordered by position. stop notifies the owner through
 * onDialogClosed unless suppressNotify is set, and isNear tests a point against the fences.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;
import android.util.SparseArray;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.CodeFilter;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public abstract class ItemListView extends BaseItem {

	protected int viewId;
	protected byte kind;
	protected int level;
	/**
	 * ListItem objects, kept in position order by applyUpdates and matched by key ignoring case;
	 * getItemsList recreates the Vector when it is null.
	 */
	protected Vector items;
	protected String subtitle;
	/**
	 * Integer id to String name; a match replaces the resource name that createItems would use.
	 */
	public Hashtable labels;
	/**
	 * Integer ids; in single-select these start selected, while in multi-select extraIds take that
	 * role instead.
	 */
	protected Vector includedIds;
	/**
	 * 0 means no default; a repeated id equal to it gets the extra name appended in addEntry.
	 */
	protected int defaultId;
	public boolean enabled;
	public boolean suppressNotify = false;
	/** Whether the back key may close the screen that shows this view. */
	public boolean cancelable = true;
	protected Vector extraIds;
	protected boolean multiSelect;
	public Vector cache;
	/** Набор "показанных" элементов списка - в упорядоченом виде */
	protected Vector shown;
	/** Набор "выбранных" элементов списка - в упорядоченом виде */
	protected Vector selected;
	/**
	 * GeoPoint2 points, null until the first addFence.
	 */
	private Vector fences;
	private boolean active;
	/** On an order's screen, the order's number: the map asks for its client's position by it. */
	public int order;
	public int index;
	protected ItemListOwner listener;
	boolean sortable;
	short firstTableId;
	int firstTableHash;
	short secondTableId;
	int secondTableHash;
	boolean autoFilter;
	boolean hideEmpty;
	boolean flagged = false;
	int counter = 0;
	/**
	 * Entry id to ListEntry; getDisplayItems swaps each matching entry for the one stored here.
	 */
	SparseArray overrides;
	/**
	 * Guards pending and the walk over items in joinNames.
	 */
	Object lock = new Object();
	Vector pending;

	/**
	 * items is never left null, selected starts empty, and shown stays null until createItems or
	 * addEntry builds it.
	 */
	public ItemListView(int id, byte kind, int level, String title, Vector itemList, String subtitle, Hashtable labels, Vector includedIds, int defaultId, Vector extraIds, boolean multiSelect) {
		super(title, 0);

		this.overrides = new SparseArray();

		this.viewId = id;
		this.kind = kind;
		this.level = level;
		this.items = itemList != null ? itemList : new Vector();
		this.subtitle = subtitle;
		this.labels = labels;
		this.includedIds = includedIds;
		this.defaultId = defaultId;
		this.extraIds = extraIds;
		this.multiSelect = multiSelect;
		this.shown = null;
		this.selected = new Vector();
		this.cache = new Vector();
	}

	/**
	 * Up to two server tables the view lists, each a table id (0 for none) and the hash held for
	 * it. multiSelect is always false here.
	 */
	public ItemListView(boolean sortable, int id, String title, Vector itemList, Vector includedIds, int defaultId, Vector extraIds, Hashtable labels, String subtitle, int level, short firstTableId, int firstTableHash, short secondTableId, int secondTableHash, boolean autoFilter, boolean hideEmpty, byte kind) {
		this(id, kind, level, title, itemList, subtitle, labels, includedIds, defaultId, extraIds, false);

		this.sortable = sortable;
		this.firstTableId = firstTableId;
		this.firstTableHash = firstTableHash;
		this.secondTableId = secondTableId;
		this.secondTableHash = secondTableHash;
		this.autoFilter = autoFilter;
		this.hideEmpty = hideEmpty;
	}

	/** The keys chosen in the view and the command that closed it, as ActivityCustomizing returns them. */
	public String[] selectedKeys;
	public int resultCode;

	/**
	 * First chosen key, or null when none was returned.
	 */
	public String getSelectedKey() {
		return selectedKeys == null || selectedKeys.length == 0 ? null : selectedKeys[0];
	}

	public int getResultCode() {
		return resultCode;
	}

	public boolean isAllowed(int aType) {
		return true;
	}

	/**
	 * Keeps only entries whose id CodeFilter.isPrintable rejects; output is cleared first, so it
	 * ends empty on null or empty input.
	 */
	private void copyRejected(Vector input, Vector output) {
		output.clear();
		if(input==null||input.size()<=0) return;
		for (int mm = 0; mm < input.size(); mm++) {
			if (!CodeFilter.isPrintable(((ListEntry) input.elementAt(mm)).id)) {
				output.add(input.elementAt(mm));
			}
		}
	}

	/**
	 * Works in place: for each entry it removes only the first later entry whose name matches
	 * ignoring case, then moves on; null names never match, and lists of 0 or 1 entries are left
	 * as they are.
	 */
	private void removeDuplicateTexts(Vector input) {
		if(input==null||input.size()<=1) return;
		int nn = 0;
		do {
			ListEntry entry = (ListEntry) input.elementAt(nn);
			int mm = nn+1;
			do {
				if (mm >= input.size()) {
					break;
				}
				if(entry.name!=null&&entry.name.equalsIgnoreCase(((ListEntry) input.elementAt(mm)).name)) {
					input.remove(mm);
					break;
				}
				mm++;
			} while (true);
			nn++;
		} while (nn<input.size()-1);
	}

	/**
	 * Null or empty input changes nothing. Otherwise items with an empty key are dropped first,
	 * except StopItem, RangeItem and OptionItem, walking backward so removals don't shift
	 * unvisited indexes; then each record is applied in order.
	 */
	public void applyUpdates(Vector aUpdateItems) {
		if(AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing.updateContent");

		if(aUpdateItems!=null&&aUpdateItems.size()!=0) {
			if (items==null) {
				items=new Vector();
			}
			if (items.size()>0) {
				for (int nn = items.size()-1; nn >= 0; nn--) {
					final ListItem searchedItem = (ListItem)(items.get(nn));

					if (FormatUtils.isEmpty(searchedItem.getKey()) && !(searchedItem instanceof StopItem) && !(searchedItem instanceof RangeItem) && !(searchedItem instanceof OptionItem)) {
						items.remove(nn);
					}
				}
			}

			Enumeration enumItems = aUpdateItems.elements();

			while (enumItems.hasMoreElements()) {
				RecordEntry currentRecord = (RecordEntry)enumItems.nextElement();

				switch (currentRecord.flags) {
				case 2: // обновление
					if(AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing.UpdateItems.UpdateType_Update: "+currentRecord.title);

					boolean hasElementUpdated=false;
					for (int nn = 0; nn < this.items.size(); nn++) {
						final ListItem searchedItem = (ListItem)(this.items.get(nn));

						// Only the first matching key is touched; a record whose key matches
						// nothing is added through addOrMoveItem.
						if(currentRecord.title.equalsIgnoreCase(searchedItem.getKey())) {
							searchedItem.title=currentRecord.subtitle;
							// priority -1 or an unchanged position keeps the item where it is,
							// with only its title changed.
							if (currentRecord.priority==-1 || searchedItem.getPosition()==currentRecord.priority) {
								hasElementUpdated=true;
								break;
							}
							this.items.remove(nn);
							// Goes before the first item whose position is not lower, else last.
							int mm=0;
							for(; mm<this.items.size(); mm++) {
								if (((ListItem)(this.items.get(mm))).getPosition()>=currentRecord.priority) {
									break;
								}
							}

							// Example: positions 1,3,5 and priority 4 for the item at 1; after
							// removal the list is 3,5, the scan stops at 5, so the item lands
							// between 3 and 5.
							this.items.add(mm, searchedItem);
							hasElementUpdated=true;
							break;
						}
					}
					if (!hasElementUpdated) {
						addOrMoveItem(currentRecord);
					}
					break;

				case 1: // удаление
					if(AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing.UpdateItems.UpdateType_Remove: "+currentRecord.title);
					// Removes only the first item whose key matches, ignoring case.
					for (int nn = 0; nn < this.items.size(); nn++) {
						if(currentRecord.title.equalsIgnoreCase(((ListItem)(this.items.get(nn))).getKey())) {
							this.items.remove(nn);
							break;
						}
					}
					break;

				case 0: // добавление
					addOrMoveItem(currentRecord);
					break;

				default:
					if(AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing.updateContent Получен неподдерживаемый тип обновления настраиваемого списка: "+currentRecord.flags);
				}
			}
		}
	}

	/**
	 * Removes any item with the same key first, so the record replaces it rather than duplicating
	 * it; always returns true.
	 */
	private boolean addOrMoveItem(RecordEntry item) {
		if(AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing.UpdateItems.UpdateType_Add: "+item.title);
		boolean updated=false;
		boolean hasOldElement = false;
		int realPriority;
		int zz=0;
		for(; zz<this.items.size(); zz++) {
			if(item.title.equalsIgnoreCase(((ListItem)(this.items.get(zz))).getKey())) {
				// Taking over the old position makes the replacement land where the old item sat.
				if (item.priority==-1) {
					item.setPriority(((ListItem)(this.items.get(zz))).getPosition());
				}
				this.items.remove(zz);
				hasOldElement = true;
				break;
			}
		}
		if (hasOldElement) {
			updated=true;
		}
		// realPriority counts the leading items whose position is below the priority; example:
		// positions 2,4,6 and priority 5 give 2, so the entry goes before 6, while priority 7
		// gives 3 and appends.
		if(item.priority>=0) {
			realPriority=0;
			for(int yy=0; yy<this.items.size(); yy++) {
				if(((ListItem)(this.items.get(yy))).getPosition()<item.priority) {
					realPriority++;
				}
				else {
					break;
				}
			}
		}
		else {
			// без приоритета вставляем на место прежнего элемента
			realPriority=zz;
		}
		// A record still at -1 is appended, as is any index equal to the list size.
		if (realPriority>=0 && realPriority<this.items.size() && item.priority!=-1) {
			this.items.add(realPriority, item.toEntry());
			updated=true;
		}
		else {
			this.items.add(item.toEntry());
			updated=true;
		}
		return updated;
	}

	/**
	 * Keeps entries whose id CodeFilter.isPrintable accepts and whose name is not empty; output is
	 * cleared first.
	 */
	private void copyAccepted(Vector input, Vector output) {
		output.clear();
		if(input==null||input.size()<=0) return;
		for (int mm = 0; mm < input.size(); mm++) {
			if (CodeFilter.isPrintable(((ListEntry) input.elementAt(mm)).id)
					&& !FormatUtils.isEmpty(((ListEntry) input.elementAt(mm)).name)) {
				output.add(input.elementAt(mm));
			}
		}
	}

	/**
	 * Order matters: CodeFilter and empty-name filtering run before removeOverlapping and
	 * duplicate-name removal, and each call returns a new Vector.
	 */
	public Vector getAvailable(Context ctx, ListItem filter) {
		Vector result = new Vector();
		Vector available = getAvailableItems(ctx);
		copyAccepted(available, result);
		removeOverlapping(filter, result);
		removeDuplicateTexts(result);
		return result;
	}

	/**
	 * Only with autoFilter: walks the selected entries backward and removes from input those
	 * present whose order exceeds filter.countFor(0). The one that makes the count reach the
	 * number of selected entries is kept; example: three selected entries, all qualifying, lose
	 * indexes 2 and 1 but keep index 0.
	 */
	public void removeOverlapping(ListItem filter, Vector input) {
		if (isAutoFilter()) {
			Vector selected = getSelected();
			if (selected!=null) {
				int totalSelected = selected.size();
				int removedSelected = 0;
				for (int mm = totalSelected-1; mm >= 0; mm--) {
					if (filter.countFor(0) < ((ListEntry) selected.get(mm)).order && input.contains(selected.get(mm))) {
						removedSelected = removedSelected+1;
						if (removedSelected<totalSelected) {
							input.remove(selected.get(mm));
						}
					}
				}
			}
		}
	}

	protected void addItem(ListEntry item) {
		shown.add(item);
	}
	protected void addSelected(ListEntry item) {
		if (selected!=null) {
			selected.add(item);
		}
	}

	/**
	 * Builds shown lazily; ids that ServerConfig does not allow are ignored. A repeated id adds no
	 * entry; for defaultId it appends the new name in brackets once, e.g. A then B gives A (B),
	 * and B again leaves it so.
	 */
	public void addEntry(boolean isSelected, int id, int extraId, String name, int order) {
		if (shown==null) {
			shown = new Vector();
		}
		if (ServerConfig.getInstance().isAllowedType(id)) {
			for(Iterator i = shown.iterator(); i.hasNext(); ) {
				ListEntry entry = (ListEntry)i.next();
				if (entry.id==id) {
					// для элемента по умолчанию дописываем название в скобках
					if (entry.id==defaultId && !FormatUtils.isEmpty(entry.name) && !FormatUtils.isEmpty(name) && !entry.name.contains(name)) {
						entry.name = String.format("%s (%s)", entry.name, name);
					}
					return;
				}
			}
			ListEntry entry = new ListEntry(id, extraId, name, order);
			addItem(entry);
			// selected takes the entry when isSelected differs from multiSelect, the same swap
			// createItems makes.
			if ((isSelected && !isMultiSelect()) || (!isSelected && isMultiSelect())) {
				addSelected(entry);
			}
		}
	}
	/**
	 * Same as the full form with extraId 0.
	 */
	public void addEntry(boolean isSelected, int id, String name, int order) {
		addEntry(isSelected, id, 0, name, order);
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean aActive) {
		active=aActive;
	}
	/**
	 * Returns a new array each call, or null when no fence was added.
	 */
	public GeoPoint2[] getFences() {
		if (fences==null) return null;

		GeoPoint2[] fArray = new GeoPoint2[fences.size()];
		fences.toArray(fArray);
		return fArray;
	}
	/**
	 * True when any item is a ToggleItem; hasSeparators makes the same test.
	 */
	public boolean hasHeaders() {
		boolean result=false;
		Vector items=getItemsList();
		if(items!=null) {
			for(int i=0; i<items.size(); i++) {
				if(items.elementAt(i) instanceof ToggleItem) {
					return true;
				}
			}
		}
		return result;
	}
	/**
	 * Keys of enabled ToggleItems in list order; an empty array when there are none.
	 */
	public String[] getHeaderNames() {
		Vector lst = new Vector();
		Vector items=getItemsList();
		if(items!=null) {
			for(int i=0; i<items.size(); i++) {
				if(items.elementAt(i) instanceof ToggleItem) {
					if(((ToggleItem)items.elementAt(i)).enabled) {
						lst.add(((ListItem)items.elementAt(i)).key);
					}
				}
			}
		}

		String[] names = new String[lst.size()];
		for (int i=0; i<names.length; i++) {
			names[i] = (String)lst.elementAt(i);
		}
		return names;
	}
	public void addFence(GeoPoint2 f) {
		if (fences==null) {
			fences = new Vector();
		}
		fences.add(f);
	}
	public int getViewId() {
		return viewId;
	}
	public byte getKind() {
		return kind;
	}
	public int getLevel() {
		return level;
	}
	/**
	 * Never returns null: a null items field is replaced by a new empty Vector.
	 */
	public Vector getItemsList() {
		return this.items != null ? this.items : (this.items=new Vector());
	}
	/**
	 * Shallow copy: the new Vector holds the same item objects.
	 */
	public Vector copyItems() {
		Vector is = new Vector();
		Enumeration enm = getItemsList().elements();
		while (enm.hasMoreElements()) {
			is.add(enm.nextElement());
		}
		return is;
	}
	public Hashtable getLabels() {
		return labels;
	}
	public int getDefaultId() {
		return defaultId;
	}
	public boolean isMultiSelect() {
		return multiSelect;
	}
	public short getFirstTableId() {
		return firstTableId;
	}
	public int getFirstTableHash() {
		return firstTableHash;
	}
	public short getSecondTableId() {
		return secondTableId;
	}
	public int getSecondTableHash() {
		return secondTableHash;
	}
	public boolean isAutoFilter() {
		return autoFilter;
	}

	@Override
	public Vector createItems(Context ctx) {
		// Builds shown once, only when neither table id is set. An allowed defaultId
		// missing from the ids is put first. labels override resource names by id.
		if ((firstTableId==0 && secondTableId==0) && shown==null) {
			shown = new Vector();
			Vector<Integer>allIds = new Vector<Integer>();
			Vector<Integer>selectedIds = new Vector<Integer>();
			Vector<Integer>otherIds = new Vector<Integer>();
			// Single-select puts includedIds into selectedIds and extraIds into otherIds;
			// multi-select swaps them.
			if (includedIds != null) {
				Enumeration selections = includedIds.elements();
				while (selections.hasMoreElements()) {
					Integer item = (Integer) selections.nextElement();
					if (ServerConfig.getInstance().isAllowedType(item.intValue()) && !allIds.contains(item)) {
						if (!isMultiSelect()) {
							selectedIds.add(item);
						} else {
							otherIds.add(item);
						}
					}
				}
			}
			if (extraIds != null) {
				Enumeration selections = extraIds.elements();
				while (selections.hasMoreElements()) {
					Integer item = (Integer) selections.nextElement();
					if (ServerConfig.getInstance().isAllowedType(item.intValue()) && !allIds.contains(item)) {
						if (!isMultiSelect()) {
							otherIds.add(item);
						} else {
							selectedIds.add(item);
						}
					}
				}
			}
			// selectedIds come before otherIds in shown.
			Enumeration selections = selectedIds.elements();
			while (selections.hasMoreElements()) {
				Integer item = (Integer) selections.nextElement();
				allIds.add(item);
			}
			selections = otherIds.elements();
			while (selections.hasMoreElements()) {
				Integer item = (Integer) selections.nextElement();
				allIds.add(item);
			}
			if (defaultId!=0 && ServerConfig.getInstance().isAllowedType(defaultId) && !allIds.contains(Integer.valueOf(defaultId))) {
				allIds.insertElementAt(Integer.valueOf(defaultId),0);
			}
			selections = allIds.elements();
			while (selections.hasMoreElements()) {
				Integer item = (Integer) selections.nextElement();
				ListEntry listEntry = new ListEntry(item.intValue(), ResourceStore.getStringForCode(ctx, item.intValue()), 0);
				if (labels!=null && labels.containsKey(Integer.valueOf(listEntry.id))) listEntry.name=(String)labels.get(Integer.valueOf(listEntry.id));
				addItem(listEntry);
				// Only ids from selectedIds enter selected; a defaultId inserted above is shown
				// but not selected.
				if (selectedIds.contains(item)) {
					addSelected(listEntry);
				}
			}
		}
		// Runs on every call: entries that are null, unnamed or named with the prefix "empty_" are
		// left out, and a still-null shown gives an empty result.
		final Vector result = new Vector();
		if(shown!=null) {
			Enumeration elements = shown.elements();
			while (elements.hasMoreElements()) {
				ListEntry e = (ListEntry)elements.nextElement();
				if (e!=null && !FormatUtils.isEmpty(e.name) && !e.name.startsWith("empty_")) {
					result.add(e);
				}
			}
		}
		return result;
	}

	/**
	 * Without ToggleItems only entries whose ids CodeFilter.isPrintable rejects are kept; with
	 * them all available entries are kept, and if the sole item is not a RangeItem it filters them
	 * through removeOverlapping. Any entry whose id is in overrides is then replaced by that
	 * override.
	 */
	public Vector getDisplayItems(Context ctx) {
		Vector contentItems = getAvailableItems(ctx);
		Vector realItems = new Vector();
		if (!hasSeparators()) {
			copyRejected(contentItems, realItems);
		} else {
			for (int i = 0; i<contentItems.size(); i++) {
				realItems.add(contentItems.elementAt(i));
			}
			Vector decoratorItems = getItemsList();
			if (decoratorItems!=null && decoratorItems.size()==1 && !(decoratorItems.elementAt(0) instanceof RangeItem)) {
				removeOverlapping((ListItem)decoratorItems.elementAt(0),realItems);
			}
		}
		for (int i = 0; i<realItems.size(); i++) {
			final ListEntry override = (ListEntry) this.overrides.get(((ListEntry)(realItems.elementAt(i))).id);
			if (override!=null) {
				realItems.set(i, override);
			}
		}
		return realItems;
	}

	public int getCounter() {
		return counter;
	}

	public boolean hasSeparators() {
		boolean result=false;
		Vector items=getItemsList();
		if(items!=null) {
			for(int i=0; i<items.size(); i++) {
				if(items.elementAt(i) instanceof ToggleItem) {
					return true;
				}
			}
		}
		return result;
	}

	public void setOwner(ItemListOwner source) {
		listener=source;
	}

	public void onChanged() {
	}
	/**
	 * Tells the owner through onDialogClosed, unless suppressNotify is set or no owner was given.
	 */
	public void notifyOwner() {
		if(!suppressNotify&&listener!=null) {
			listener.onDialogClosed(this);
		}
	}

	public boolean isLocked(int id) {
		return false;
	}

	/**
	 * Does nothing once the view is destroyed; the owner is told only after the base stop
	 * finishes.
	 */
	@Override
	public void stop() {
		if (!isDestroyed()) {
			super.stop();
			notifyOwner();
		}
	}

	/**
	 * Because pending is set to null before the test, pending always ends as data itself, null
	 * included, and earlier pending data is dropped.
	 */
	public void setPending(Vector data) {
		synchronized (lock) {
			pending = null;
			if(pending==null || pending.size()==0) {
				if (data==null) {
					pending=null;
				}
				else {
					pending=data;
				}
			}
			else {
				pending.addAll(data);
			}
		}
	}
	/**
	 * An empty or null pending is replaced by data itself, so later appends write into the
	 * caller's Vector; otherwise data's elements are appended, and null data is ignored.
	 */
	public void addPending(Vector data) {
		synchronized (lock) {
			if(pending==null || pending.size()==0) {
				pending=data;
			}
			else {
				if (data!=null)
					pending.addAll(data);
			}
		}
	}
	/**
	 * Returns the live Vector; the lock covers only reading the reference.
	 */
	public Vector getPending() {
		synchronized (lock) {
			return pending;
		}
	}
	/**
	 * Comma-joined keys of items, e.g. keys a and b give a,b.
	 */
	public String joinNames() {
		synchronized (lock) {
			String text = "";
			for(Iterator i = items.iterator(); i.hasNext(); ) {
				ListItem item = (ListItem)i.next();
				text += (FormatUtils.isEmpty(text) ? "" : ",") + item.getKey();
			}
			return text;
		}
	}
	/**
	 * Shallow copy, so callers can change the list without touching selected.
	 */
	public Vector getSelected() {
		Vector result = new Vector();
		if (this.selected!=null) {
			Enumeration enumItems = selected.elements();
			while (enumItems.hasMoreElements()) {
				ListEntry item = (ListEntry)enumItems.nextElement();
				result.add(item);
			}
		}
		return result;
	}
	/**
	 * meters is turned into kilometres for GeoMath.distance, e.g. 500 becomes 0.5; true as soon as
	 * one fence is strictly closer, false with no fences.
	 */
	public boolean isNear(double fromLat, double fromLon, double meters) {
		if(fences==null || fences.size()==0) {
			return false;
		}
		final double distance=meters/1000.0;
		for(Iterator i=fences.iterator(); i.hasNext(); ) {
			GeoPoint2 fence=(GeoPoint2)i.next();
			if(GeoMath.distance(fromLat, fromLon, fence.getLatitude(), fence.getLongitude())<distance) {
				return true;
			}
		}
		return false;
	}
}
