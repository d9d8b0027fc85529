package ru.calbeto.taxi.driver.ui;

import ru.calbeto.taxi.driver.cache.Record;

public class OptionItem extends ListItem
{

    public OptionItem(int code, String id, int order, int limitValue, String columns)
    {
        // The item starts unloaded with empty key and title. The order is kept as type and the
        // columns as hint.
        super("", "", 0);
        loaded = false;
        this.code = code;
        name = id;
        type = order;
        limit = limitValue;
        hint = columns;
    }
    int code;
    String name;
    int type;
    String hint;
    boolean loaded;
    int limit;

    /**
     * A null option changes nothing and leaves the item unloaded. Otherwise the record's name and
     * text replace key and title.
     */
    public void bindOption(Record option)
    {
        if (option != null)
        {
            key = option.name;
            title = option.text;
            loaded = true;
        }
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public String getHint()
    {
        return hint;
    }

    public boolean isLoaded()
    {
        return loaded;
    }
}
