/*
 * Drives two command buttons and the data loading for an ItemListView that a subclass displays.
 * bindViews adds the default entry and asks commandHandler for up to two tables, keeping their ids
 * in pendingFirstId and pendingSecondId. handleCommand clears those ids as code 19 tables arrive,
 * adds their rows as entries, swaps RangeItem placeholders in rows, and binds OptionItem values
 * from code 19 or 20 replies. When no table, range or option lookup is left, it reports onLoadDone
 * and redraws the buttons. Taps flow through runCommand to onItemSelected, and showChoices offers
 * a row's commands in a single-choice dialog.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.CodeFilter;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.RecordTable;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.ItemMapper;
import ru.calbeto.taxi.driver.ui.ListEntry;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.RangeItem;
import ru.calbeto.taxi.driver.ui.StatusIconProvider;
import ru.calbeto.taxi.driver.ui.ToggleItem;
import ru.calbeto.taxi.driver.ui.adapter.TextListAdapter;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public abstract class CommandFragment extends BaseCommandFragment implements ItemSelectionCallback, ru.calbeto.taxi.driver.ui.OptionsProvider {
    protected ImgButton firstButton;
    protected ImgButton secondButton;
    protected LinearLayout buttonBar;
    protected ItemListView dataSource;
    protected OrderListener commandHandler;
    MessageListener messenger;
    ItemMapper iconResolver;
    /**
     * Id and time of the last command sent by onItemSelected, used to drop repeats within 5
     * seconds. A time of 0 means nothing has been sent yet, so the first command always passes.
     */
    int lastCommandId;
    long lastCommandTime;
    /**
     * Ids of the first and second tables still awaited after bindViews, where 0 means not waiting.
     * handleCommand resets each one when a code 19 table with that id arrives.
     */
    int pendingFirstId = 0;
    int pendingSecondId = 0;

    /**
     * Commands offered by the last dialog from showChoices, kept in dialog order so that
     * ChoiceClickListener can map the tapped position back to an entry.
     */
    Vector choices = null;

    protected int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Rows that handleCommand edits in place. It iterates them without a null check once a range
     * or option reply matches, so they must be set before such replies arrive.
     */
    protected Vector rows;
    /**
     * Range table ids requested through updateRange and not yet answered. Each one is removed when
     * a code 19 table with that id arrives.
     */
    Vector pendingRequests = new Vector();
    /**
     * Option names per id whose loadTableRow returned null, waiting for a code 19 or 20 reply. An
     * id is dropped once its list empties.
     */
    android.support.v4.util.SparseArrayCompat valuesByKey = new android.support.v4.util.SparseArrayCompat();

    public CommandFragment(ItemListView dataSource, MessageListener messenger, ResultCallback resultListener, OrderListener commandHandler) {
        pendingInit = false;
        this.messenger = messenger;
        // Only stores the references; the views and table requests wait for bindViews.
        setDependencies(dataSource, resultListener, commandHandler);
    }

    /**
     * Reports to commandHandler through onLoadDone. It is called from handleCommand once no table,
     * range or option is pending.
     */
    private void notifyLoadDone() {
        this.commandHandler.onLoadDone();
    }

    /**
     * Resolves the icon through iconResolver, using 0 when there is no resolver, and sets it on
     * the button. A null item leaves the button as it is.
     */
    private void applyIcon(ImgButton button, ListEntry item, int orientation) {
        if (item != null) {
            int icon = iconResolver == null ? 0 : iconResolver.mapEntry(item);
            if (icon != 0 && button != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    button.setDrawable(icon);
                } else {
                    button.setDrawable(icon);
                }
            } else {
                button.setDrawable(icon);
            }
        }
    }

    private void hide(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }

    private void notifyLoadStarted() {
        this.commandHandler.onLoadStarted();
    }

    /**
     * Shows entry 0 of getItems on the first button and entry 1 on the second. With one entry the
     * second button is hidden, and entries past index 1 get no button. When getItems prepends
     * entry 239, the first button runs it and every other command moves one place along. Failures
     * are logged rather than thrown.
     */
    public void updateButtons() {
        try {
            // Skips all work once the fragment is being removed or has no activity, since
            // getResources and the small-screen check below need an attached activity.
            if (isRemoving() || getActivity() == null) {
                return;
            }
            Vector items = getItems();
            if (items != null && items.size() != 0 && buttonBar != null) {

                ViewGroup.LayoutParams layoutParams = buttonBar.getLayoutParams();
                if (layoutParams != null) {
                    // Restores the bar height that hideButtons shrinks to 1.
                    layoutParams.height = getResources().getDimensionPixelSize(R.dimen.buttons_height);
                    buttonBar.setLayoutParams(layoutParams);
                }

                firstButton.setVisibility(View.VISIBLE);
                firstButton.setText(((ListEntry) items.elementAt(0)).name);
                // Icons are left off on small screens; only the text is set.
                if (!ServerConfig.getInstance().isSmallScreen(getActivity())) {
                    applyIcon(this.firstButton, (ListEntry) items.elementAt(0), this.orientation);
                }
                if (items.size() <= 2) {
                    if (items.size() == 1) {
                        hide(this.secondButton);
                    } else {
                        secondButton.setVisibility(View.VISIBLE);
                        secondButton.setText(((ListEntry) items.elementAt(1)).name);
                        if (!ServerConfig.getInstance().isSmallScreen(getActivity())) {
                            applyIcon(this.secondButton, (ListEntry) items.elementAt(1), this.orientation);
                        }
                    }
                } else {
                    secondButton.setVisibility(View.VISIBLE);
                    secondButton.setText(((ListEntry) items.elementAt(1)).name);
                    if (!ServerConfig.getInstance().isSmallScreen(getActivity())) {
                        applyIcon(this.secondButton, (ListEntry) items.elementAt(1), this.orientation);
                    }
                }
            } else {
                // A null or empty command list hides both buttons and collapses the bar.
                hideButtons();
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при инициализаци команд", e);
        }
    }

    @Override
    public void refreshLayout() {
        // Delegates only once preferences is set, so earlier calls do nothing.
        if (preferences != null) {
            super.refreshLayout();
        }
    }

    /**
     * Hides both buttons and shrinks the bar to a height of 1. updateButtons restores the height
     * from buttons_height when commands exist.
     */
    protected void hideButtons() {
        hide(this.firstButton);
        hide(this.secondButton);
        if (buttonBar != null) {
            ViewGroup.LayoutParams lp = buttonBar.getLayoutParams();
            if (lp != null) {
                lp.height = 1;
                buttonBar.setLayoutParams(lp);
            }
        }
    }

    /**
     * Hook called after handleCommand rebinds an option or replaces range rows; empty here.
     */
    protected void onListChanged() {
    }

    /**
     * Hook called after showChoices flips a ToggleItem; empty here.
     */
    protected void onChoiceChanged() {
    }

    /**
     * Redraws the buttons from the loaded entries, then tells commandHandler that loading
     * finished.
     */
    protected void refreshAll() {
        updateButtons();
        commandHandler.onLoadFinished();
    }

    @Override
    public Record getOption(int id, String name, int mode) {
        // loadTableRow answers at once when it can; null means the row has to come later in a
        // reply.
        Record result = commandHandler.loadTableRow((short) id, name, mode, true);
        if (result == null) {
            Vector values = (Vector) valuesByKey.get(id, null);
            if (values == null) {
                values = new Vector();
                valuesByKey.put(id, values);
            }
            // Example: two null results for id 7 and name "color" leave valuesByKey holding id 7
            // with the single name "color".
            if (values.indexOf(name) == -1) {
                values.add(name);
            }
        }
        return result;
    }

    /**
     * Wires both buttons, either of which may be absent, then adds the default entry and requests
     * the first and second tables. It needs setDependencies to have run, since it uses dataSource
     * and commandHandler.
     */
    protected void bindViews(View v) {
        this.firstButton = findFirstButton(v);

        if (this.firstButton != null) {
            this.firstButton.setOnClickListener(new FirstButtonClickListener(this));
        }

        this.secondButton = findSecondButton(v);

        if (this.secondButton != null) {
            this.secondButton.setOnClickListener(new SecondButtonClickListener(this));
        }
        // Stored for applyIcon.
        this.orientation = getResources().getConfiguration().orientation;
        this.iconResolver = new StatusIconProvider(getActivity());
        boolean hasChanges = false;
        // A default id of 0 means no default entry. The name comes from the label, then an
        // OrderItem description, then a resource string. A blank label with getViewId() 14 falls back
        // to i_am_here.
        if (dataSource.getDefaultId() != 0) {
            String name;
            // Labels are keyed by the unsigned form of the default id, and the same unsigned id
            // selects the resource string in the last fallback.
            if (dataSource.getLabels() != null && dataSource.getLabels().containsKey(UnsignedBytes.toUnsigned(dataSource.getDefaultId()))) {
                name = (String) dataSource.getLabels().get(UnsignedBytes.toUnsigned(dataSource.getDefaultId()));
                if ((FormatUtils.isEmpty(name) || FormatUtils.isEmpty(name.trim())) && dataSource.getViewId() == 14) {
                    name = getString(R.string.i_am_here);
                }
            } else if (dataSource instanceof OrderItem && !FormatUtils.isEmpty(((OrderItem) dataSource).description)) {
                name = ((OrderItem) dataSource).description;
            } else {
                name = ResourceStore.getString(getActivity(), (short) UnsignedBytes.toUnsigned(dataSource.getDefaultId()));
            }
            // The default entry goes into the second list (first is false) with number 0.
            dataSource.addEntry(false, dataSource.getDefaultId(), name, 0);
        }
        // Each non-zero table id is requested. A hash of 0 is passed with false.
        if (dataSource.getFirstTableId() != 0) {
            pendingFirstId = dataSource.getFirstTableId();
            hasChanges = true;
            // Buttons stay hidden while tables load; handleCommand redraws them once both pending
            // ids are cleared.
            hideButtons();
            commandHandler.loadTable(dataSource.getFirstTableId(), dataSource.getFirstTableHash(), dataSource.getFirstTableHash() != 0);
        }
        if (dataSource.getSecondTableId() != 0) {
            pendingSecondId = dataSource.getSecondTableId();
            hasChanges = true;
            hideButtons();
            commandHandler.loadTable(dataSource.getSecondTableId(), dataSource.getSecondTableHash(), dataSource.getSecondTableHash() != 0);
        }

        // With nothing requested, the buttons are drawn now. Otherwise commandHandler is told
        // loading started, and handleCommand finishes it.
        if (hasChanges) {
            notifyLoadStarted();
        } else {
            updateButtons();
        }
    }

    public void onListLoaded(Vector rows) {
    }

    /**
     * Adds each table row as an entry of the first or second list, parsing the record name as the
     * entry's numeric id and carrying over its text and number. Record names must be decimal
     * integers, or Integer.parseInt throws out of handleCommand. A null or empty table adds
     * nothing.
     */
    void addEntries(RecordTable data, boolean first) {
        if (dataSource != null && data != null && data.rows != null && data.rows.size() > 0) {
            for (Object item : data.rows) {
                Record record = (Record) item;
                dataSource.addEntry(first, Integer.parseInt(record.name), record.text, record.number);
            }
        }
    }

    /**
     * Sends the chosen command, dropping a repeat of the last id within 5 seconds. Example: id 5
     * sent at 1000 ms and chosen again at 3000 ms is dropped, since 2000 is below 5000, unless
     * CodeFilter marks it special; at 7000 ms it goes through.
     */
    @Override
    public void onItemSelected(ListEntry item) {
        // The same command is not sent again within 5 seconds unless it is a special one
        if (item.id != lastCommandId || lastCommandTime <= 0 || System.currentTimeMillis() - this.lastCommandTime >= 5000 || CodeFilter.isSpecial(item.id)) {
            lastCommandId = item.id;
            lastCommandTime = System.currentTimeMillis();
            // With separators and a printable command, the command goes to onItemsSelected: for
            // all header names when there are headers, otherwise for the key of the first list
            // item. Any other command goes through dispatchUnlessBlocked.
            if (dataSource.hasSeparators() && CodeFilter.isPrintable(item.id)) {
                String[] orders;
                if (dataSource.hasHeaders()) {
                    orders = dataSource.getHeaderNames();
                    onItemsSelected(orders, item.id, dataSource.getViewId());
                } else {
                    String name = ((ListItem) dataSource.getItemsList().get(0)).getKey();
                    orders = new String[1];
                    orders[0] = name;
                    onItemsSelected(orders, item.id, dataSource.getViewId());
                }
            } else {
                dispatchUnlessBlocked(item.id, dataSource.getViewId());
            }
        }
    }

    /**
     * Must run before bindViews or getItems, which read dataSource and commandHandler; the
     * constructor calls it.
     */
    public void setDependencies(ItemListView itemListView, ResultCallback parentListener, OrderListener commandHandler) {
        this.dataSource = itemListView;
        this.parentListener = parentListener;
        this.commandHandler = commandHandler;
    }

    /**
     * A ToggleItem is flipped in place with no dialog. Otherwise the item's available commands are
     * fetched. A single command with no subtitle is sent at once for the item's key, while more
     * entries open a cancelable single-choice dialog whose taps go to ChoiceClickListener. No
     * available commands does nothing, and errors are logged.
     */
    protected void showChoices(ListItem item) {
        try {
            if (item instanceof ToggleItem) {
                ((ToggleItem) item).enabled = !((ToggleItem) item).enabled;
                onChoiceChanged();
                return;
            }
            this.choices = dataSource.getAvailable(getActivity(), item);
            if (this.choices != null && this.choices.size() > 0) {
                boolean hasSubtitle = false;

                // Entry 255 shows the item's subtitle instead of sending a command
                if (!FormatUtils.isEmpty(item.getSubtitle())) {
                    // Inserting at position 0 shifts every command one place, which keeps choices
                    // in step with the dialog list built below from the same vector.
                    this.choices.insertElementAt(new ListEntry(255, 0, ResourceStore.getString(getActivity(), (short) 314), 0), 0);
                    hasSubtitle = true;
                }

                // Example: one command plus a subtitle gives two entries, so the dialog still
                // opens.
                if (this.choices.size() == 1 && !hasSubtitle) {
                    onItemsSelected(new String[]{item.getKey()}, ((ListEntry) this.choices.elementAt(0)).id, dataSource.getViewId());
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    String[] items = new String[this.choices.size()];
                    List choiceList = new Vector();
                    for (int i = 0; i < this.choices.size(); i++) {
                        items[i] = ((ListEntry) this.choices.elementAt(i)).name;
                        choiceList.add(items[i]);
                    }
                    TextListAdapter adapter = new TextListAdapter(getActivity(), choiceList);
                    dialog.setTitle(item.getTitle());
                    // No row is preselected (-1); the listener reads this.choices by the tapped
                    // position.
                    dialog.setSingleChoiceItems(adapter, -1, new ChoiceClickListener(this, item));
                    dialog.setCancelable(true);
                    dialog.setNegativeButton(getText(R.string.command_cancel), new ChoiceCancelClickListener(this));
                    AlertDialog alert = dialog.create();
                    alert.show();
                    DialogUtil.setButtonSizes(getActivity(), alert, true, true);
                }
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при выборе элемента таблицы", e);
        }
    }

    /**
     * Processes code 19 replies, which carry a RecordTable, and code 20 replies, which carry a
     * single Record. After the switch it passes msg to super.handleCommand, whose result is what
     * gets returned; the local isHandled only decides whether onListChanged runs. When the
     * fragment is being removed or has no activity, it returns false without touching any state.
     */
    @Override
    public boolean handleCommand(Message2 msg) {
        if (isRemoving() || getActivity() == null) {
            return false;
        }

        boolean isHandled = false;
        switch (msg.code) {
            case 20: {
                Record data = (Record) msg.payload;
                // Only names that getOption queued under this id are bound; all other records are
                // ignored.
                Vector values = (Vector) valuesByKey.get(data.id);
                if (values != null && values.size() > 0 && values.contains(data.name)) {
                    values.remove(data.name);
                    if (values == null || values.size() == 0) {
                        valuesByKey.delete(data.id);
                    }
                    // Only the first OptionItem whose name matches case-insensitively is rebound.
                    Iterator it = this.rows.iterator();
                    while (it.hasNext()) {
                        ListItem obj = (ListItem) it.next();
                        if (obj instanceof OptionItem) {
                            OptionItem option = (OptionItem) obj;
                            if (data.name.equalsIgnoreCase(option.getName())) {
                                option.view = null;
                                option.bindOption(data);
                                isHandled = true;
                                break;
                            }
                        }
                    }
                    if (isHandled) {
                        onListChanged();
                    }
                }
                // Loading counts as done only when neither table, no range request and no option
                // lookup is pending.
                if (pendingFirstId == 0 && pendingSecondId == 0) {
                    if ((pendingRequests == null || pendingRequests.size() == 0) && (valuesByKey == null || valuesByKey.size() == 0)) {
                        notifyLoadDone();
                    }
                }
                break;
            }
            case 19: {
                RecordTable table = (RecordTable) msg.payload;
                // Captured before the ids are cleared, so the redraws below know this reply
                // finished the table load.
                boolean hasChanges = pendingFirstId != 0 || pendingSecondId != 0;
                if (table != null) {
                    // A table whose id equals both pending ids fills both lists.
                    if (pendingFirstId != 0 && table.id == pendingFirstId) {
                        pendingFirstId = 0;
                        addEntries(table, true);
                    }
                    if (pendingSecondId != 0 && table.id == pendingSecondId) {
                        pendingSecondId = 0;
                        addEntries(table, false);
                    }
                }
                // Example: with pending ids 3 and 4, table 3 only fills the first list. When table
                // 4 arrives both ids are 0, and the buttons and layout are redrawn.
                if (pendingFirstId == 0 && pendingSecondId == 0 && hasChanges) {
                    refreshAll();
                    refreshLayout();
                }
                if (table != null && pendingRequests != null && pendingRequests.contains(table.id)) {
                    pendingRequests.remove(Integer.valueOf(table.id));
                    // Range placeholders are replaced by the received rows
                    int index = 0;
                    while (index < this.rows.size()) {
                        if ((rows.elementAt(index) instanceof RangeItem) && ((RangeItem) this.rows.elementAt(index)).getTableId() == table.id) {
                            // The received rows are appended at the end of rows, not at the
                            // placeholder's position.
                            this.rows.remove(index);
                            for (Object item : table.rows) {
                                Record record = (Record) item;
                                this.rows.add(new ListItem(record.name, record.text));
                            }
                            isHandled = true;
                        }
                        index++;
                    }
                }
                // Options are matched by a queued name and by getCode equal to the table id, then
                // bound to the table row whose name matches case-insensitively.
                Vector values = table == null ? null : (Vector) valuesByKey.get(table.id);
                if (values != null && values.size() > 0) {
                    if (table.rows != null) {
                        for (Object o : this.rows) {
                            if (o instanceof OptionItem) {
                                OptionItem option = (OptionItem) o;
                                if (values.contains(option.getName()) && option.getCode() == table.id) {
                                    values.remove(option.getName());
                                    if (values == null || values.size() == 0)
                                        valuesByKey.delete(table.id);

                                    for (Object item : table.rows) {
                                        Record record = (Record) item;
                                        if (record.name.equalsIgnoreCase(option.getName())) {
                                            option.view = null;
                                            option.bindOption(record);
                                            isHandled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (isHandled)
                    onListChanged();

                // When this reply finished the tables and nothing else is pending, onLoadDone is
                // reported and the buttons are redrawn after it.
                if (pendingFirstId == 0 && pendingSecondId == 0) {
                    if ((pendingRequests == null || pendingRequests.size() == 0) && (valuesByKey == null || valuesByKey.size() == 0)) {
                        notifyLoadDone();
                        if (hasChanges) {
                            refreshAll();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        isHandled = super.handleCommand(msg);

        return isHandled;
    }

    protected abstract ImgButton findFirstButton(View contentView);

    protected abstract ImgButton findSecondButton(View contentView);

    /**
     * Runs the command shown on the button at this index. An index beyond getItems throws, and the
     * error is logged.
     */
    protected void runCommand(int index) {
        try {
            ListEntry item = (ListEntry) getItems().elementAt(index);
            // Command 239 shows the first item's subtitle instead of being sent
            if (item.id == 239) {
                this.messenger.onInfo2(((ListItem) dataSource.getItemsList().get(0)).getSubtitle());
            } else {
                onItemSelected(item);
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при выполнении команды", e);
        }
    }

    /**
     * Records the range table id once and requests it, passing count as loadTable's second
     * argument and true as its third. The reply is handled under code 19 in handleCommand.
     */
    @Override
    public void updateRange(int id, int count) {
        if (!pendingRequests.contains(id)) {
            pendingRequests.add(id);
        }
        commandHandler.loadTable((short) id, count, true);
    }

    /**
     * Returns the display commands, with entry 239 prepended when the list has separators and its
     * first item has a subtitle. Its label uses the same resource string as entry 255 in
     * showChoices.
     */
    @Override
    public Vector getItems() {
        Vector items = dataSource.getDisplayItems(getActivity());
        if (dataSource.hasSeparators() && dataSource.getItemsList() != null && dataSource.getItemsList().size() > 0 && dataSource.getItemsList().elementAt(0) != null && !FormatUtils.isEmpty(((ListItem) dataSource.getItemsList().elementAt(0)).getSubtitle())) {
            items.insertElementAt(new ListEntry(239, 0, ResourceStore.getString(getActivity(), (short) 314), 0), 0);
        }
        return items;
    }
}
