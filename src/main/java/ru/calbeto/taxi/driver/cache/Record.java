/*
 * Holds one named table row with an id, kind, text, number, count and description as public
 * fields. Equality compares names ignoring case, and RecordTable relies on that to find and
 * replace rows by name.
 */
package ru.calbeto.taxi.driver.cache;

public final class Record {
    public short id;
    public String name;
    public byte kind;
    public String text;
    public int count;
    public String description;
    public int number;

    public Record() {
        // The defaults leave name as an empty string rather than null, so equals and hashCode can
        // read it.
        this( "", (byte) 0, "", 0, 0, "");
    }

    public Record(String name, byte kind, String text, int number, int count, String description) {
        // id is set to 0.
        this((short) 0, name, kind, text, number, count, description);
    }

    /**
     * number comes before count, the reverse of the field order.
     */
    public Record(short id, String name, byte kind, String text, int number, int count, String description) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.text = text;
        this.number = number;
        this.count = count;
        this.description = description;
    }

    /// <summary>
    /// Записи равны, если их имена совпадают без учёта регистра
    /// </summary>
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof Record && ((Record) obj).name.equalsIgnoreCase(this.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
