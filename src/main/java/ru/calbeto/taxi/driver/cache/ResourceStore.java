/*
 * Keeps string, integer and binary resources in one static Hashtable keyed by short id and guarded
 * by lock. getString, getEntry and hasPendingUpdate run load on first use. load fills built-in
 * strings, then overlays records from the "resources" file, so values from the file win. put,
 * putEntry and putString each replace one key and use cache directly, so load must have run before
 * them. save writes the whole table back in the record format that load reads.
 */
package ru.calbeto.taxi.driver.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.Logger;

public class ResourceStore {
    /**
     * Key that put sets to an empty string whenever key 51 arrives, just before the table is
     * saved.
     */
    static final Short reloadKey = new Short((short) 30002);

    /**
     * Maps Short ids to String, Integer or ResourceEntry values, and stays null until load runs.
     */
    static Hashtable cache;
    /**
     * Set when load finishes, even if reading the file failed; nothing in this class clears it, so
     * the file is read at most once.
     */
    static boolean loaded = false;
    /**
     * Single monitor for cache and loaded. Java monitors are reentrant, so hasPendingUpdate can
     * call load and getInt while already holding it.
     */
    static Object lock = new Object();

    /**
     * Does not trigger load. Before the table exists, or when the key is absent, defaultValue is
     * returned unchanged.
     */
    public static int getInt(short key, int defaultValue) {
        synchronized (lock) {
            Short id = new Short(key);
            if (cache != null && cache.containsKey(id)) {
                defaultValue = (Integer) cache.get(id);
            }
            return defaultValue;
        }
    }

    public static Bitmap loadBitmap(Context context, short id, ResourceCallback callback) {
        Bitmap val = null;
        // An id of 0 or below returns null without any lookup. A missing entry is reported to
        // callback with type 3 and also returns null.
        if (id > 0) try {
            {
                ResourceEntry entry = getEntry(context, id);
                if (entry == null) {
                    if (callback != null) {
                        callback.onMissing((byte) 3, id);
                    }
                } else {
                    // Decodes lazily and stores the result in the entry, so later calls reuse the
                    // same Bitmap. If decoding throws, bitmap stays null and the next call tries
                    // again; empty data always gives null.
                    if (entry.bitmap == null) {
                        if (entry.data.length > 0) {
                            try {
                                entry.bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    val = entry.bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public final static String getStringForCode(Context context, int errCode) {
        // Only the low byte of errCode is kept, so codes map to ids 9000 to 9255. For example,
        // 0x1234 keeps 0x34 = 52 and looks up 9052, and -1 keeps 255 and looks up 9255.
        short lower = (short) (errCode & 0xFF);
        lower += 9000;
        return getString(context, lower);
    }

    public final static String getString(Context context, short id) {
        // Lazy load on first use. load checks loaded again under the lock, so concurrent first
        // calls read the file only once.
        if (!loaded) {
            load(context);
        }
        Short key = new Short(id);
        synchronized (lock) {
            // A missing id gives a visible placeholder when AppConfig.isDebug() is true, such as
            // "empty_187" for id 187, and an empty string otherwise.
            if (!cache.containsKey(key)) {
                if (AppConfig.isDebug()) {
                    return "empty_" + String.valueOf(id);
                } else {
                    return "";
                }
            }
        }
        return (String) cache.get(key);
    }

    /**
     * Built-in texts that exist even without the file. load calls this before reading the file, so
     * file records with the same id replace them. putString drops any earlier value, so the last
     * put for a key wins.
     */
    static void loadDefaults() {
        putString((short) 30004, "Логин");
        putString((short) 30005, "Пароль");
        putString((short) 30006, "Сервер");
        putString((short) 30007, "Настройки");
        putString((short) 139, "Выйти");
        putString((short) 205, "Подключиться");
        putString((short) 187, "Внимание");
        putString((short) 203, "Ожидайте ответа...");
        putString((short) 201, "Сервер не отвечает.\nПопробуйте повторить операцию ещё раз.");
        putString((short) 202, "Информация отправлена на сервер. Ожидайте...");
        putString((short) 203, "Ожидайте ответа...");
        putString((short) 310, "Информация отправлена на сервер. Ожидайте...");
        putString((short) 312, "Загрузка... ");

        putString((short) 62, "Ошибка подключения к серверу. Пришёл не ожидаемый пакет.");
        putString((short) 63, "Подключение запрещено. Возможно, необходимо дать разрешение программе на доступ к сети.");
        putString((short) 64, "Ошибка подключения к серверу");

        putString((short) 65, "Не удаётся подключиться к серверу.\nДля того, чтобы выполнить подключение к резервному серверу на некоторых моделях телефонов требуется перезапуск программы.\n\nЗакрыть программу?");
        putString((short) 190, "Да");
        putString((short) 191, "Нет");
        putString((short) 193, "OK");
        putString((short) 278, "Подключение");
        putString((short) 279, "Интерфейс");
        putString((short) 280, "Сервер");
        putString((short) 281, "Контроллер");
        putString((short) 282, "Запуск");
        putString((short) 289, "Загрузка");
        putString((short) 307, "Осн. окно");
        putString((short) 308, "Осн.поток");
        putString((short) 165, "Ошибка");
        putString((short) 214, "Не задан логин/пароль");
        putString((short) 189, "Отмена");
        putString((short) 334, "Taxi");
        putString((short) 161, "Обновление");
        putString((short) 162, "Необходимо обновить версию приложения.\nВыполнить обновление?");
        putString((short) 203, "Ожидайте ответа...");
    }

    /// <summary>
    /// Writes all cached resources to the "resources" file.
    /// </summary>
    public final static void save(Context context) {
        // Serialises under the lock so no put can change the table during the walk. Each record is
        // the key as a short, then a type byte, then the value.
        synchronized (lock) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(baos);

                Enumeration en = ResourceStore.cache.keys();

                while (en.hasMoreElements()) {
                    Short id = (Short) en.nextElement();
                    Object obj = cache.get(id);

                    System.out.println("Записали ресус с id=" + id);
                    stream.writeShort(id.shortValue());
                    // Strings get type 0 and are written with writeUTF; Integers get type 1 and a
                    // 4-byte int. These match cases 0 and 1 in load.
                    if (obj instanceof String) {
                        stream.writeByte(0);
                        stream.writeUTF((String) obj);
                    } else if (obj instanceof Integer) {
                        stream.writeByte(1);
                        stream.writeInt((Integer) obj);
                    } else if (obj instanceof ResourceEntry) {

                        ResourceEntry entry = (ResourceEntry) obj;
                        // Entries write their own type byte, then flags, the data length as an int
                        // and the raw bytes, which is the layout load reads for types 2 and 3. The
                        // decoded bitmap is not written.
                        stream.writeByte(entry.type);
                        stream.writeByte(entry.flags);
                        stream.writeInt(entry.data.length);
                        stream.write(entry.data);
                    }
                }
                // The whole buffer is written in one call. A failure is logged and leaves the
                // in-memory table as it is.
                FileStorage.write(context, "resources", baos.toByteArray());
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Stores a raw value for key, replacing any old value. cache must already have been created by
     * load.
     */
    public static void put(Context context, short key, byte[] bytes) {

        synchronized (lock) {
            Short id = new Short(key);
            remove(id);
            if (key == 20007) {
                // key 20007 holds an integer value, all others hold strings
                cache.put(id, BinaryReader.readInt(bytes, 0));

            } else {
                // Reads the string with BinaryReader, then turns each two-character backslash-n
                // sequence into a real newline.
                String val = BinaryReader.readString(bytes, true).replace("\\n", "\n");
                cache.put(id, val);

                // Key 51 also sets the key 30002 entry to an empty string and persists the whole
                // table at once. save takes the same lock again, which Java allows.
                if (key == 51) {
                    putString(reloadKey, "");
                    save(context);
                }
            }
        }
    }

    /**
     * The caller must hold lock. The print marks each key whose old value is replaced.
     */
    static void remove(Short key) {
        if (cache.containsKey(key)) {
            System.out.println("Одинаковые ресурсы: " + key);
            cache.remove(key);
        }
    }

    /**
     * Stores binary data as a ResourceEntry with no bitmap; loadBitmap decodes it on demand. Like
     * put, this needs cache to have been created by load.
     */
    public static void putEntry(short key, byte type, byte flags, byte[] data) {
        synchronized (lock) {
            Short id = new Short(key);
            remove(id);
            ResourceEntry resource = new ResourceEntry(type, data);
            resource.flags = flags;
            resource.id = key;
            cache.put(id, resource);
        }
    }

    /**
     * Changes only the in-memory table; the value reaches the file only if save runs afterwards.
     */
    static final void putString(short key, String val) {
        synchronized (lock) {
            Short id = new Short(key);
            remove(id);
            cache.put(id, val);
        }
    }

    /**
     * Returns null when the id is absent, and loadBitmap relies on that to notify its callback.
     */
    public final static ResourceEntry getEntry(Context context, short id) {
        if (!loaded) {
            load(context);
        }
        Short key = new Short(id);
        synchronized (lock) {
            if (!cache.containsKey(key)) {
                return null;
            }
        }
        return (ResourceEntry) cache.get(key);
    }

    static void load(Context context) {

        synchronized (lock) {
            // Second check under the lock: a thread that waited while another thread loaded
            // returns without reading the file again.
            if (loaded)
                return;
            try {
                // A fresh table replaces any old one before the defaults go in.
                cache = new Hashtable();
                loadDefaults();

                try {
                    DataInputStream stream = new DataInputStream(FileStorage.read(context, "resources"));
                    if (stream != null) {
                        // an unknown type keeps the value of the previous record
                        Object value = null;
                        // Reads records until available() reports no more bytes. A record cut
                        // short throws and ends the loop, and the records already read stay in
                        // cache.
                        while (stream.available() > 0) {
                            Short key = new Short(stream.readShort());
                            byte type = stream.readByte();

                            if (AppConfig.isDebug()) {
                                Logger.logDebug("Загрузили ресус с id=" + key);
                            }
                            switch (type) {
                                case 0:
                                    value = stream.readUTF();
                                    break;
                                case 1:
                                    value = stream.readInt();
                                    break;
                                // Type 2 entries have their bitmap decoded now. Type 3 entries
                                // keep only their bytes, and loadBitmap decodes them when they are
                                // first requested.
                                case 2: {
                                    byte flags = stream.readByte();
                                    int length = stream.readInt();
                                    byte[] data = new byte[length];
                                    stream.readFully(data);
                                    ResourceEntry obj = new ResourceEntry((byte) 2, data);
                                    if (length > 0) {
                                        try {
                                            obj.bitmap = BitmapFactory.decodeByteArray(data, 0, length);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    obj.flags = flags;
                                    obj.id = key;
                                    value = obj;
                                    break;
                                }
                                case 3: {
                                    byte flags = stream.readByte();
                                    int length = stream.readInt();
                                    byte[] data = new byte[length];
                                    stream.readFully(data);
                                    ResourceEntry obj = new ResourceEntry((byte) 3, data);
                                    obj.flags = flags;
                                    obj.id = key;
                                    value = obj;
                                    break;
                                }
                            }
                            // remove then put, so a later record with the same id replaces both
                            // the defaults and earlier file records.
                            remove(key);
                            cache.put(key, value);

                        }
                    }
                } finally {
                    // Set in finally, so a missing or damaged file still counts as loaded and is
                    // not read again; the defaults and any records read so far remain.
                    loaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the integer stored under key 20007 is above zero. An absent key counts as 0, so
     * the result is false.
     */
    public static boolean hasPendingUpdate(Context context) {
        synchronized (lock) {
            // Unlike getInt alone, this makes sure the file has been read before checking.
            load(context);
            return getInt((short) 20007, 0) > 0;
        }
    }
}
