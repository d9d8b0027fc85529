package ru.calbeto.taxi.driver.ui;

import ru.calbeto.taxi.driver.cache.Record;

public class OptionItem extends ListItem
{

    public OptionItem(int code, String name, int hash, int limit, String hint)
    {
        // The item starts unloaded with empty key and title: code is the table, name the row and
        // hash the table's hash, as OptionsProvider.getOption takes them.
        super("", "", 0);
        loaded = false;
        this.code = code;
        this.name = name;
        this.hash = hash;
        this.limit = limit;
        this.hint = hint;
    }
    int code;
    String name;
    int hash;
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

    public int getHash()
    {
        return hash;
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
