package ru.calbeto.taxi.driver.cache;

public final class Record {
    public short id;
    public String name;
    public byte kind;
    public String text;
    public int count;
    public String description;
    public int number;

    /**
     * Empty strings and zeros throughout, with id 0.
     */
    public Record() {
        this( "", (byte) 0, "", 0, 0, "");
    }

    public Record(String n, byte t, String i, int i1, int i2, String s) {
        this((short) 0, n, t, i, i1, i2, s);
    }

    /**
     * i1 becomes number and i2 becomes count, the reverse of the field order.
     */
    public Record(short id, String n, byte t, String i, int i1, int i2, String s) {
        this.id = id;
        this.name = n;
        this.kind = t;
        this.text = i;
        this.number = i1;
        this.count = i2;
        this.description = s;
    }

    /// <summary>
    /// Записи равны, если их имена совпадают без учёта регистра
    /// </summary>
    @Override
    public boolean equals(Object obj) {
        // This record's name must not be null, or the comparison throws.
        return obj != null && obj instanceof Record && ((Record) obj).name.equalsIgnoreCase(this.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
