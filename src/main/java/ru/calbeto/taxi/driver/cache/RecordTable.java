package ru.calbeto.taxi.driver.cache;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.AppConfig;

/**
 * Rows are Records and stay unique by case-insensitive name.
 */
public final class RecordTable {

    public int id;
    public String label;
    public Vector rows;


    public RecordTable(int id) {
        this.id = id;
        this.rows = new Vector();
        this.label = "";
    }

    /**
     * A row with the same name, ignoring case, is removed first, so re-adding moves it to the end.
     * id is cut to a short.
     */
    public final Record addRow(int id, String name, String text, byte kind, int number, int count, String description) {
        Record row = new Record((short) id, name, kind, text, number, count, description);

        if (this.rows.contains(row)) {
            this.rows.removeElement(row);
            if (AppConfig.isDebug()) {
                System.out.println("Строка в таблице уже была. Удалили. id=" + name);
            }
        }
        this.rows.addElement(row);
        return row;
    }

    /// <summary>
    /// Находит первую строку в таблице, имя которой совпадает с запрошенным (без учёта регистра)
    /// </summary>
    public final Record findRow(String name) {
        // Linear scan in insertion order; returns null when nothing matches.
        Enumeration en = this.rows.elements();
        while (en.hasMoreElements()) {
            Record row = (Record) en.nextElement();
            if (row.name.equalsIgnoreCase(name))
                return row;
        }
        return null;
    }
}
