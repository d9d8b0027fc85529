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
     * id is cut to a short. label goes to text, id1 to number and id2 to count.
     */
    public final Record addRow(int id, String name, String label, byte kind, int id1, int id2, String address) {
        Record processString = new Record((short) id, name, kind, label, id1, id2, address);

        if (this.rows.contains(processString)) {
            this.rows.removeElement(processString);
            if (AppConfig.isDebug()) {
                System.out.println("Строка в таблице уже была. Удалили. id=" + name);
            }
        }
        this.rows.addElement(processString);
        return processString;
    }

    /// <summary>
    /// Находит первую строку в таблице, имя которой совпадает с запрошенным (без учёта регистра)
    /// </summary>
    public final Record findRow(String id) {
        // Linear scan in insertion order; returns null when nothing matches.
        Enumeration en = this.rows.elements();
        while (en.hasMoreElements()) {
            Record af = (Record) en.nextElement();
            if (af.name.equalsIgnoreCase(id))
                return af;
        }
        return null;
    }
}
