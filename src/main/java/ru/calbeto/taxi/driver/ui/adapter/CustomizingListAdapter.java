/*
 * Backs a configurable list by turning a mixed List of ListItem rows into views, and keeps those
 * rows current from three directions. updateContent applies add, remove and update records matched
 * by a case-insensitive key and placed by a position-based priority. The timer and option
 * callbacks change row state in place. execute, the ScheduledTask entry point registered with
 * TaskScheduler, refreshes counters and tag counts. Row changes are announced either by posting
 * Message2(28, listId) to ServiceBus or by calling notifyDataSetChanged; the iterating methods
 * synchronize on lock, and getView caches one ViewHolder per position until reset or a modifying
 * updateContent clears them.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.event.ScheduledTask;
import ru.calbeto.event.Stoppable;
import ru.calbeto.event.TaskScheduler;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.ResultProvider;
import ru.calbeto.taxi.driver.util.UnsignedBytes;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemSelectionListener;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OptionItem;
import ru.calbeto.taxi.driver.ui.OptionsProvider;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.RangeItem;
import ru.calbeto.taxi.driver.ui.RecordEntry;
import ru.calbeto.taxi.driver.ui.StopItem;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.ui.ToggleItem;
import ru.calbeto.taxi.driver.ui.controls.ActionListener;
import ru.calbeto.taxi.driver.ui.controls.DigitsViewNew;

/**
 * One instance serves as the scheduled task, the stoppable handle and the listener passed to each
 * DigitsViewNew timer view.
 */
public class CustomizingListAdapter extends ArrayAdapter implements Stoppable, ScheduledTask, ItemSelectionListener, ActionListener
{           
    Activity activity;
    LayoutInflater inflater;
    /**
     * Source of the shared result whose status setStatus and onItemChanged write; it must be
     * non-null when those run.
     */
    ResultProvider resultProvider = null;
    /**
     * Receives every command from sendValue; a null here makes sendValue throw.
     */
    ResultCallback resultCallback=null;
    OptionsProvider optionsProvider =null;
    
    /**
     * Rows indexed by list position, cast to ListItem wherever they are read; it is the same
     * object the superclass got unless setItems replaces it.
     */
    List items;
    /**
     * Resolved once from the id; when it reports itself destroyed, isDone turns true.
     */
    BaseItem dataSource;
    /**
     * Payload of every Message2 this adapter posts, identifying which list changed.
     */
    long listId;
    /**
     * Блокировщик доступа к списку
     */
    Object lock = new Object();
    View progressView;
    /**
     * A value of 1 turns on the tag countdown in the constructor and the formatted time subtitle
     * in bindTimeText; other values leave both off.
     */
    int mode;
   
    /**
     * Caller-supplied layout and view ids; the two layouts are inflated as given, while a zero
     * title, icon, subtitle, check-title or check-box id makes getView skip that lookup and leave
     * the holder field null.
     */
    int itemLayoutId;
    int iconId;
    int titleId;
    int subtitleId;
    int checkLayoutId;
    int checkTitleId;
    int checkBoxId;
    /**
     * Время последнего обновления тегов
     */
    long lastTagUpdate = 0;
    /**
     * Включено ли обновление тегов
     */
    boolean tagsEnabled = false;
    /**
     * Включено ли обновление счётчиков
     */
    boolean countersEnabled=false;
    /**
     * Разрушен ли адаптер
     */
    boolean destroyed=false;
    /**
     * Position-to-ViewHolder cache that getView uses instead of convertView; its Integer keys come
     * from autoboxing the position.
     */
    Hashtable viewHolders = new Hashtable();
    public CustomizingListAdapter(Activity activity, OptionsProvider optionsProvider, ResultProvider resultProvider, ResultCallback resultCallback, int itemLayoutId,int iconId, int titleId, int subtitleId, int checkLayoutId,int checkTitleId,int  checkBoxId, List items, long id, int mode)
    {
        // The superclass gets the same list object; count, item and add go to this.items, so
        // they follow setItems too.
        super(activity, itemLayoutId, items);            
        this.mode = mode;
        this.items = items;        
        this.listId = id;
        // A null result here only means that isDone depends on stop alone.
        this.dataSource = ServiceBus.getInstance().findItem(id);
        this.activity = activity;
        inflater = this.activity.getLayoutInflater();
       
        this.resultProvider = resultProvider;
        this.resultCallback = resultCallback;
        this.optionsProvider = optionsProvider;
        
        progressView=inflater.inflate(R.layout.indeterminated_progress_item,null);
        
        this.itemLayoutId = itemLayoutId;
        this.iconId = iconId;
        this.titleId = titleId;
        this.subtitleId = subtitleId;
        
        this.checkLayoutId = checkLayoutId;
        this.checkTitleId = checkTitleId;
        this.checkBoxId= checkBoxId;
        
        //В режиме 1 нужно будет запускать обновление тегов.
        if (this.mode == 1)
        {
            // Seeding the tag clock now puts the first countdown step a full minute after
            // construction instead of on the first tick.
            this.lastTagUpdate = ServerConfig.getInstance().getAdjustedTime();
            tagsEnabled = true;            
        }
        //Если в списке имеются счётчики
        if (items != null) 
            for (Iterator i = items.iterator(); i.hasNext();)
            {
                ListItem lItem = (ListItem) i.next();
                // One StopItem whose source is in mode 1 is enough to enable counter updates, so
                // the scan stops at the first one found.
                if ((lItem instanceof StopItem)  && ((StopItem)lItem).getSource().getMode() == 1)
                {
                    //Включаем его обновление 
                    this.countersEnabled = true;      
                    break;
                }
            }
        //если требуется обновление тегов или счётчиков
        if (this.tagsEnabled||this.countersEnabled)
        {
            // The adapter is registered here only when at least one of the two periodic jobs is
            // on.
            TaskScheduler.getInstance().register(this);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // This only sets the flag; isDone is the only place that reads it.
            destroyed=true;  
        }
        catch (Exception e)
        {
            ErrorLog.log("Ошибка при уничтожении адаптера списка",e);
        }
    }
    
    @Override
    public void sendValue(byte action,int value)
    {
        // Forwards timer-view commands to the caller's callback after widening the action byte
        // through UnsignedBytes.
        resultCallback.notifyCommand(UnsignedBytes.toUnsigned(action),value);
    }
    
    @Override
    public void onItemSelected(int itemNo)
    {
        try
        {        
            synchronized (lock)
            {
                // i counts every row, not just StopItems, so itemNo is an index into the whole
                // list; if the row at itemNo is not a StopItem, nothing changes.
                int i=0;
                for (Iterator it=items.iterator();it.hasNext();)
                {
                    ListItem item = (ListItem) it.next();
                    if ((item instanceof StopItem) && (i==itemNo))
                    {            
                        ((StopItem)item).getSource().setState((byte) 3);
                        ((StopItem)item).setItemView(null);
                        // Announces the change for this list id through ServiceBus; this method
                        // itself does not call notifyDataSetChanged.
                        ServiceBus.getInstance().post(new Message2(28,this.listId)); 
                        break;
                    }
                    i++;  
                 }
            }
        }
        catch (Exception e)
        {
            ErrorLog.log("Ошибка при скрытии счётчика (2)",e);
        }
    }
    /**
     * Fills the subtitle only in mode 1, treating the item's count for index 0 as minutes: a count
     * of 5 becomes 300000 ms for FormatUtils.formatDuration. Other modes write an empty string, so
     * a cached holder keeps no earlier text.
     */
    protected void bindTimeText(int mode,ViewHolder holder,ListItem item)
    {
        if (holder.caption!=null)
        {
            holder.caption.setText(mode == 1 ? FormatUtils.formatDuration(activity, item.countFor(0) * 60000, true) : "");
        }
    }
    
    /**
     * Обновление содержимого адаптера
     * @param items
     */
    public void setItems(Vector items)
    {
        // Replaces only this adapter's reference and keeps viewHolders, so cached views for
        // positions that still exist are reused.
        this.items = items;
        notifyDataSetChanged();
    }
    
    @Override
    public void onItemClicked(TimerRecord src)
    {
        try
        {        
            synchronized (lock)
            {
                // Matches the row by the identity of its TimerRecord rather than by position, so
                // it finds the row wherever it now sits.
                for (Iterator it=items.iterator();it.hasNext();)
                {
                    ListItem item = (ListItem) it.next();
                    if ((item instanceof StopItem) && (((StopItem)item).getSource()==src))
                    {            
                        ((StopItem)item).getSource().setState((byte) 3);
                        ((StopItem)item).setItemView(null);
                        ServiceBus.getInstance().post(new Message2(28,this.listId)); 
                        break;
                    }
                 }
            }
        }
        catch (Exception e)
        {
            ErrorLog.log("Ошибка при скрытии счётчика (1)",e);
        }
    }
    
    @Override
    public void onItemChanged(TimerRecord record,int itemNo)
    {
        try
        {        
            synchronized (lock)
            {
                int i=0;
                for (Iterator it=items.iterator();it.hasNext();)
                {
                    ListItem item = (ListItem) it.next();
                    if ((item instanceof StopItem) && (i==itemNo))
                    {
                        // Shows the counter again by setting state 0; if the edited record's
                        // inverted flag differs from the current source's flag, the shared result
                        // gets status 4.
                        TimerRecord src = ((StopItem)item).getSource();
                        src.setState((byte) 0);
                        if (src.getInverted() != record.getInverted())
                        {
                            this.resultProvider.getResult().setStatus(4);                       
                        }    
                        ServiceBus.getInstance().post(new Message2(28,this.listId)); 
                        break;
                    }
                    i++;  
                 }
            }
        }
        catch (Exception e)
        {
            ErrorLog.log("Ошибка при отображении счётчика",e);
        }
    }
    
    /**
     * Maps a sort order of 1 or 2 to a resource id for ResourceStore.loadBitmap; any other value
     * yields 0.
     */
    short resolveIconType(int item)
    {
        switch (item)
        {
            case(1):
                return (short) 21004;                
            case(2):
                return (short) 21005;                 
            default:
                return 0;
        }        
    }       
    
    @Override
    public void execute()
    {
        // On each tick counters run before tags, and each job checks its own flag again inside.
        if (this.countersEnabled)
        {
            this.updateCounters();
        }
        if (this.tagsEnabled)
        {
            this.updateTags();
        }
    }
    
    public void updateContent(Vector orderRecords)
    {
        if (AppConfig.isDebug()) Logger.logDebug("Adapter_CustomizingList.updateContent");
        //Удаляем элементы без ключа, кроме счётчиков
        if ((orderRecords==null) || (orderRecords.size()==0)) return;
        boolean modified=false;
        if (this.items.size()>0)
        {
            // Walking backward means removing index i does not shift the rows that are still to be
            // visited.
            for (int i=this.items.size()-1;i>=0;i--)
            {
                if ((FormatUtils.isEmpty(((ListItem)items.get(i)).getKey())) && 
                        (!(items.get(i) instanceof StopItem)))
                    {
                        items.remove(i);                     
                        modified=true;
                    }
            }
        }
        
        for (Enumeration o=orderRecords.elements();o.hasMoreElements();)
        {
            RecordEntry entry=(RecordEntry)o.nextElement();
            // Any flags value other than 0, 1 or 2 is logged in debug builds and skipped.
            switch (entry.flags)
            {
                //добавление элемента
                case (0):                      
                {
                   // addOrReplace returns true on every path, so an add always marks the batch
                   // modified; continue moves to the next record just as break would.
                   modified = addOrReplace(entry);continue;
                }
                //удаление элемента
                case (1):
                {
                    if (AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing_List.UpdateItems.UpdateType_Remove: "+entry.title);
                    // Only the first row whose key equals the title, ignoring case, is removed.
                    for (int i=0;i<items.size();i++)
                    {
                        if (entry.title.equalsIgnoreCase(((ListItem)items.get(i)).getKey())  ) 
                        {
                            items.remove(i);
                            modified=true;
                            break;
                        }      
                    }
                    break;
                }
                //обновление элемента
                case (2):
                {
                    if (AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing_List.UpdateItems.UpdateType_Update: "+entry.title);
                    boolean done=false;
                    //если обновляется описание, то старый ключ будет совпадать с новым
                    for (int i=0;i<items.size();i++)
                    {
                        if (entry.title.equalsIgnoreCase(((ListItem)items.get(i)).getKey())  ) 
                        {
                            ListItem item = (ListItem)items.get(i);
                            // The record's title is the key being matched, and its subtitle is
                            // written into the row's title field.
                            item.title = entry.subtitle;                      
                            //если позиция не изменяется
                            if ((entry.priority==-1) || (item.getPosition()==entry.priority))
                            {                               
                                modified=true;
                                done=true;
                                break;                                
                            }
                            //если позиция изменяется, то было бы разумно удалить из списка и вставить в нужное место 
                            else
                            {
                                items.remove(i);
                                // Reinserts the row before the first remaining row whose position
                                // is at least the priority. For example, other rows at positions
                                // 1, 3 and 5 with priority 4 give k = 2; a priority above every
                                // position appends the row at the end.
                                int k=0;
                                for (;k<items.size();k++)
                                {
                                    if (((ListItem)items.get(k)).getPosition()>=entry.priority)
                                    {
                                        break;
                                    }
                                }
                                items.add(k,item);
                                modified=true;
                                done=true;
                                break;
                            }
                        }      
                    }
                    // An update for a key that is not in the list is treated as an add.
                    if (!done && addOrReplace(entry))
                    {
                        modified = true;
                    }
                    break;
                }                  
                default:                        
                    if (AppConfig.isDebug()) Logger.logDebug("Adapter_CustomizingList.updateContent Получен неподдерживаемый тип обновления настраиваемого списка: "+entry.flags);
            }
        }        
        if (modified)
        {
            // Holders are tied to positions, so any structural change drops all of them before the
            // redraw.
            this.viewHolders.clear();
            notifyDataSetChanged();
        }
    }
    
    @Override
    public boolean isDone()
    {
        // True after stop or once the data source reports itself destroyed; with a null data
        // source, only the stop flag counts.
        return (destroyed||(dataSource!=null && dataSource.isDestroyed()));
    }
    @Override
    public int getPeriod()
    {
        return 5000;
    }
    
    @Override
    public void setStatus(int statusCode)
    {
        // Lets timer views set a status on the shared result; resultProvider must be non-null.
        resultProvider.getResult().setStatus(statusCode);
    }
    
    
        
    protected void updateTags()
    {        
        if (tagsEnabled)
        {            
            if (AppConfig.isDebug()) Logger.logInfo("TIC UpdateTags");
            boolean updated = false;
            try
            {                                
                //Проверяем, не истёк ли таймер
                if (this.mode == 1)
                {
                    long time = ServerConfig.getInstance().getAdjustedTime();
                    // Math.abs makes a backward jump in server time of more than a minute count as
                    // a step too. For example, lastTagUpdate 1000000 and time 1060001 differ by
                    // 60001, so every row's count drops by one and the clock moves to 1060001; at
                    // 1060000 nothing happens.
                    if (Math.abs(time - lastTagUpdate) > 60000)
                    {
                        lastTagUpdate = time;
                        synchronized (lock)
                        {                            
                            for (ListItem item:(List<ListItem>)items)
                            {
                                // Every row, not just keyed ones or counters, loses one from its
                                // count.
                                item.addCount(-1);
                            }                        
                        }                        
                        updated = true;
                    }
                }
                // The post is made outside the lock, after all the counts have changed.
                if (updated) ServiceBus.getInstance().post(new Message2(28,this.listId));
            }            
            catch (Exception e)
            {
                ErrorLog.log("Ошибка в процессе обновления поля tag",e);
            }
        }
    }
    
    protected void updateCounters()
    {                
        if (this.countersEnabled)
        {
            try
            {
                if (AppConfig.isDebug()) Logger.logInfo("TIC UpdateCounters");
                boolean updated = false;
                synchronized (lock)
                {
                    for (Iterator it=items.iterator();it.hasNext();)
                    {
                        ListItem item = (ListItem) it.next();
                        // update is called on every StopItem's source, even after an earlier one
                        // has returned true; any true result leads to a single post for the whole
                        // pass.
                        if ((item instanceof StopItem) && ((StopItem) item).getSource().update(activity))
                        {
                            updated = true;
                        }
                    }
                }                                             
                if (updated) ServiceBus.getInstance().post(new Message2(28,this.listId));
            }    
            catch (Exception e)
            {
                ErrorLog.log("Ошибка в процессе обновления счётчиков",e);
            }            
        }
    }    
    
    /**
     * Returns the trimmed description of the first counter whose last state is 0 or 1. It returns
     * an empty string when there is no such counter or when an exception is caught.
     */
    public String getCounterText()
    {
        try
        {        
            synchronized (lock)
            {
                for (Iterator it=items.iterator();it.hasNext();)
                {
                    ListItem item = (ListItem) it.next();
                    if ((item instanceof StopItem))
                    {
                        TimerRecord src=((StopItem)item).getSource();
                        if ((src!=null) && ((src.getLastState()==0) || (src.getLastState()==1)))
                        {                    
                            return src.getDescription().trim();
                        }
                    }
                 }
            }
        }
        catch (Exception e)
        {
            ErrorLog.log("Ошибка при скрытии счётчика (2)",e);
        }
        return("");
    }
    @Override
    public int getCount()
    {
        if (this.dataSource instanceof OrderItem)
        {
        }
        // The count is taken from this.items, so it follows setItems and direct list changes.
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public void add(Object item)
    {
        // Appends to the adapter's list and redraws at once; no holder is cleared because existing
        // positions keep their rows.
        items.add(item);
        notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {                        
        ViewHolder holder=null;
        // convertView is never consulted; a holder comes only from the position cache and may be
        // null here.
        if (viewHolders.containsKey(position))
        {
            holder = (ViewHolder) viewHolders.get(position);
        }        
        try
        {            
            synchronized (lock)
            {   
                ListItem item=(ListItem) this.items.get(position);                
                // A RangeItem gives its table id and hash to optionsProvider.updateRange and is
                // shown as a progress row, which is also stored in item.view; no holder is cached
                // for it.
                if (item instanceof RangeItem)
                {
                   this.optionsProvider.updateRange(((RangeItem)item).getTableId(), ((RangeItem)item).getHash());
                   item.view =inflater.inflate(R.layout.indeterminated_progress_item, parent, false);
                   return item.view;
                }
                if (item instanceof OptionItem)
                {
                   OptionItem oi=(OptionItem)item;
                   // An unloaded OptionItem is bound as soon as the provider returns its Record.
                   // Until then a progress row is returned and nothing is cached, so the next
                   // getView for that position asks again.
                   if (!oi.isLoaded())
                   {
                       Record option = this.optionsProvider.getOption(oi.getCode(),oi.getName(),oi.getHash());
                       if (option==null)
                       {
                          item.view =inflater.inflate(R.layout.indeterminated_progress_item, parent, false);
                          return item.view; 
                       }
                       else
                       {
                          ((OptionItem)item).bindOption(option);
                       }
                   }
                }
                
                if (!(item instanceof StopItem))
                {                
                    if (holder==null)
                    {
                        //новый держатель становится текущим только после полного создания
                        ViewHolder newHolder=new ViewHolder(this);
                        //если элемент настроечного списка типа ToggleItem (свойство-флаг, который может быть выключен или включен)
                        if (item instanceof ToggleItem)
                        {
                            //то отображение описывается контролом, отличным от обычного списка
                            newHolder.itemView=inflater.inflate(checkLayoutId,null, true);
                            // With a null root, inflate returns the layout's own root view, so the
                            // attachToRoot argument has no effect on either branch.
                            if (this.checkTitleId!=0) newHolder.title=(TextView)newHolder.itemView.findViewById(checkTitleId);                            
                           //иногда достаточно только названия, без флажка
                            if (this.checkBoxId!=0) 
                            {
                                newHolder.checkBox=(CheckBox)newHolder.itemView.findViewById(checkBoxId);
                                // The check box is tagged with the position this holder was built
                                // for.
                                newHolder.checkBox.setTag(Integer.valueOf(position));                            
                            }
                        }
                        else
                        {
                            //иначе отображение обычное, простое                        
                            newHolder.itemView=inflater.inflate(this.itemLayoutId,null, true);  
                            if (this.titleId!=0) newHolder.title=(TextView)newHolder.itemView.findViewById(titleId);
                            //bind элементов на вью
                            if (this.iconId!=0) newHolder.icon=(ImageView)newHolder.itemView.findViewById(iconId);
                            if (this.subtitleId!=0) newHolder.caption=(TextView)newHolder.itemView.findViewById(subtitleId);
                        }
                        viewHolders.put(position,newHolder);
                        holder=newHolder;
                    }
                    // Text, icon and check state are rebound on every call, so a cached holder
                    // always shows the row that currently sits at its position.
                    if (holder.title!=null) holder.title.setText(item.toString());
                    if (holder.icon !=null) holder.icon.setImageBitmap(ResourceStore.loadBitmap(this.activity,resolveIconType(item.getSortOrder()),null));
                    //если элемент настроечного списка типа ToggleItem (свойство-флаг, который может быть выключен или включен)
                    if (item instanceof ToggleItem)
                    {   
                        if (holder.checkBox!=null) holder.checkBox.setChecked(((ToggleItem)item).enabled);        
                    }
                    else
                    {
                        bindTimeText(this.mode,holder,item);
                    }
                }
                else
                {
                    TimerRecord sitem=((StopItem)item).getSource();
                    //если счётчик скрыт, ничего не показываем и не создаём
                    if ((sitem.getLastState() == 3))
                    {
                        return new ViewStub(this.activity);
                    }
                    else
                    {
                        FrameLayout timerView;
                        // A cached holder for a counter position is expected to hold the timer's
                        // FrameLayout in itemView.
                        if (holder!=null)
                        {
                            timerView = (FrameLayout)holder.itemView;
                        }
                        else
                        {
                            holder=new ViewHolder(this);
                            timerView= new FrameLayout(this.activity);
                            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                            timerView.setLayoutParams(params);
                             
                            // The timer view gets this adapter as its listener and the frame as
                            // its parent, and it is kept in the frame's tag for later calls.
                            DigitsViewNew timer = new DigitsViewNew(this,this.activity,timerView);
                            timer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            timer.bind(sitem, this);               
                            timerView.setTag(timer);
                            holder.itemView=timerView;
                            viewHolders.put(position,holder);
                        }
                        
                        DigitsViewNew timer=(DigitsViewNew)timerView.getTag();
                        // Each call refreshes the shown digits from the indicator text, whether
                        // the frame is new or cached.
                        timer.setValue(timer.indicator.getText(this.activity));
                        return timerView;
                    }
                }
            }            
        }
        catch (Exception e)
        {            
            ErrorLog.log("Ошибка при получении представления для элемента списка",e);
        }
        // Reached after a normal row has been bound, or after an exception; in the latter case a
        // missing holder yields an empty ViewStub rather than null.
        return holder != null ? holder.itemView : new ViewStub(this.activity);
    }
    
    /**
     * Drops every cached holder so that the next getView calls build fresh views, then redraws.
     */
    public void reset()
    {
        this.viewHolders.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Добавить или заменить запись. На основании поля priority пытаемся определить позицию в списке.
     * @param entry
     */
    private boolean addOrReplace(RecordEntry entry)
    {
        if (AppConfig.isDebug()) Logger.logDebug("AppViewCustomizing_List.UpdateItems.UpdateType_Add: "+entry.title);
        int pos=0;
        Boolean modified=false;
        //если совпадает ключ, то обновляем запись
        for (pos=0;pos<items.size();pos++)
        {
            // Only the first row whose key equals the title, ignoring case, is replaced. A
            // priority of -1 then adopts that row's position through setPriority, which also
            // changes the caller's entry.
            if (entry.title.equalsIgnoreCase(((ListItem)items.get(pos)).getKey()))
            {
                //если нет приоритета, то берём позицию найденного элемента
                if (entry.priority == -1) entry.setPriority(((ListItem)items.get(pos)).getPosition());
                items.remove(pos);   
                modified=true;
                break;
            }
        }
        //если указан приоритет, ищем позицию вставки
        if (entry.priority>=0)
        {
            // For example, rows at positions 2, 4 and 6 with the row at 4 replaced under priority
            // -1: the priority becomes 4, removal leaves 2 and 6, and the scan stops at index 1,
            // so the new entry goes back between them.
            for (pos=0;pos<items.size();pos++)
            {
                if (((ListItem)items.get(pos)).getPosition()>=entry.priority) break;
            }
        }
        //если позиция вставки не определена, добавляем в конец
        if (pos<items.size() && entry.priority!=-1)
        {
            items.add(pos,entry.toEntry());
        }
        else
        {
            // Also taken when every row's position is below the priority, because the scan then
            // ends at the list size.
            items.add(entry.toEntry());
        }
        return true;        
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
