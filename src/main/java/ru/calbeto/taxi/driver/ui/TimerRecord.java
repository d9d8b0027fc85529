package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.TimeScale;

/**
 * Таймер/счётчик
 */
public final class TimerRecord {
	/**
	 * Режим работы таймера: 0 - счётчик, 1 - индикатор
	 */
	byte mode;

	/**
	 * Состояние таймера (0..3), 0 - запущен
	 */
	byte state;

	/**
	 * Последнее состояние таймера (0..3), 0 - запущен
	 */
	byte lastState;

	/**
	 * Направление работы таймера
	 * 0 - значение увеличивается, 1 - значение уменьшается
	 */
	byte direction;

	/**
	 * Инверсия отображения текста таймера 
	 */
	byte inverted;

	/**
	 * Инверсия, заданная при создании таймера; inverted меняется при переключении индикатора
	 */
	byte initialInverted;

	/* Название таймера */
	public String name;

	/* Описание таймера */
	public String description;

	/**
	 * Текущее значение таймера
	 */
	public long time;
	
	/**
	 * Time of the last tick from ServerConfig's adjusted clock. Zero means no tick yet, so the
	 * first update only records the time.
	 */
	long lastTick;

	/* Преобразование значения времени при отображении */
	TimeScale timeScale;
	
	/**
	 * Список элементов таймера
	 */
	public Vector items;
	
	/* Процент, считываемый из пакета */
	byte percent = 15;

	final int color = 0x000000;

	final int highlightColor = 0xFF0000;

	TimerListener listener;

	public TimerRecord() { items=new Vector(); }
	/**
	 * Конструктор
	 * @param aMode режим работы таймера-индикатора
	 * @param aName название таймера-индикатора
	 * @param aTime текущее значение времени таймера
	 * @param aDescription описание или название таймера
	 * @param aState состояние работы таймера
	 * @param aDirection направление обсчета времени (возрастание или убывание)
	 * @param aInverted инверсия отображения таймера
	 */
	public TimerRecord(byte aMode, String aName, long aTime, String aDescription, byte aState, byte aDirection, byte aInverted) {
		this(); 
		mode=aMode;
		name=aName;
		description=aDescription;
		time=aTime;
		// Direction and state must be set before startClock and normalizeTime, which read mode,
		// state and direction.
		setDirection(aDirection);
		state=aState;
		lastState=aState;
		setInverted(aInverted);
		initialInverted=aInverted;
		startClock();
		normalizeTime();
	}

	/**
	 * Парсинг пакета о таймере
	 * @param data пакет о таймере
	 * @return структуру таймера
	 */
	public static final TimerRecord parse(byte[] data) {
		TimerRecord timer=new TimerRecord();
		// Packet layout: 4 leading bytes skipped, mode (1), time (8), state, inverted, direction
		// (1 each), typed-item count and one type byte each, numbered-item count and 1+4 bytes
		// each, name and description as short length plus bytes, optional percent byte. With no
		// items and empty strings, the percent byte sits at offset 22.
		int pos = 4;
		// режим
		timer.setMode(BinaryReader.readByte(data, pos++));
		/* время таймера */
		timer.time = BinaryReader.readLong(data, pos, true);
		pos += 8;
		/* состояние таймера */
		timer.setState(BinaryReader.readByte(data, pos++));
		/* инверсия отображения */
		timer.setInverted(BinaryReader.readByte(data, pos++));
		timer.initialInverted=timer.inverted;
		/* направление */
		timer.setDirection(BinaryReader.readByte(data, pos++));
		/* элементы без значения */
		byte typedCount = BinaryReader.readByte(data, pos++);
		// The count is a signed byte, so a value above 127 reads as negative and the loop adds
		// nothing.
		for (int i = 0; i < typedCount; i++) {
			timer.items.addElement(new TypedItem(BinaryReader.readByte(data, pos++)));
		}
		/* элементы со значением */
		byte numberedCount = BinaryReader.readByte(data, pos++);
		for (int i = 0; i < numberedCount; i++) {
			timer.items.addElement(new NumberedItem(BinaryReader.readByte(data, pos++), BinaryReader.readInt(data, pos)));
			pos += 4;
		}
		/* название */
		int len = BinaryReader.readShort(data, pos);
		pos += 2;
		// A zero length leaves name null and pos unmoved; getName then returns "".
		if (len > 0) {
			byte[] fromArray = new byte[len];
			System.arraycopy(data, pos, fromArray, 0, fromArray.length);
			timer.name = BinaryReader.readString(fromArray, true);
			pos += len;
		}
		/* описание */
		len = BinaryReader.readShort(data, pos);
		pos += 2;
		if (len > 0) {
			byte[] fromArray = new byte[len];
			System.arraycopy(data, pos, fromArray, 0, fromArray.length);
			timer.description = BinaryReader.readString(fromArray, true);
			pos += len;
		}
		/* процент, если присутствует в пакете */
		if (pos < data.length) {
			timer.percent = BinaryReader.readByte(data, pos);
			if (timer.percent > 100) {
				timer.percent = 100;
			} else if (timer.percent <= 0) {
				timer.percent = 30;
			}
		}
		// Runs after mode and state are parsed, because both decide whether the clock starts.
		timer.startClock();
		timer.normalizeTime();
		return timer;
	}

	/**
	 * Указание преобразования значения времени при отображении.
	 * @param aTimeScale преобразование значения времени
	 */
	public final void setTimeScale(TimeScale aTimeScale) {
		timeScale=aTimeScale;
	}
	/**
	 * 
	 * @param increment прошедшее время
	 * @return текущее значение счетчика-таймера
	 */
	public final long advance(long increment) {
		// Direction 0 adds and any other value subtracts: time 5000, increment 1000, direction 1
		// gives 4000.
		time+=(direction==0 ? 1 : -1)*increment;
		return time;
	}
	
	/**
	 * Если зафиксировано значение 0 у счетчика, то приводим в соответствие с направлением его счета.
	 */
	public void normalizeTime() {
		// Indicators only. Zero is moved one unit to the side it counts from, so update does not
		// report a zero crossing on the first tick (0 to positive while counting up).
		if (mode==1) {
			if (time==0 && direction==0) time=1;
			else if (time==0 && direction==1) time=-1;
		}
	}
	/**
	 * Запоминает момент начала отсчёта для запущенного индикатора
	 */
	void startClock() {
		// Only a running indicator (state 0) gets a start tick; counters never advance in update.
		if (mode==1 && state==0) {
			lastTick=ServerConfig.getInstance().getAdjustedTime();
		}
	}
	/**
	 * Установка режима таймера
	 * @param m 0 - счетчик; 1 - индикатор
	 */
	public final void setMode(byte m) {
		// sneakyThrow raises the checked Exception without a throws clause; "throw" in front tells
		// the compiler this branch ends.
		if (m==0 || m==1) {
			mode=m;
		} else
			throw sneakyThrow(new Exception("Не поддерживаемый тип индикатора: "+m));
	}

	public void addItem(byte m, Integer t) {
		if(items==null)items=new Vector();
		if (t==null)
			items.addElement(new TypedItem(m));
		else
			items.addElement(new NumberedItem(m, t));
	}
	
	/**
	 * Установка текущего состояния таймера
	 * @param newState состояние (0..3), 0 - запущен
	 */
	public final void setState(byte newState) {
		// Changing state also resets lastState and restarts the clock, so update reads the new
		// state.
		if (newState<0 || newState>3)
			throw sneakyThrow(new Exception("Не поддерживаемое состояние индикатора: "+newState));
		state=newState;
		lastState=newState;
		startClock();
	}

	public void setListener(TimerListener aListener) {
		listener=aListener;
	}
	
	/**
	 * Advances a running indicator by real elapsed time. Returns true when the value crosses zero
	 * in its counting direction (the listener is notified), or, only when a listener is set, when
	 * the displayed text changed.
	 */
	public final boolean update(Context ctx) {
		boolean result = false;
		if (lastState==0 && mode==1) {
			long newTick=ServerConfig.getInstance().getAdjustedTime();
			if (lastTick==0) {
				lastTick=newTick;
			}
			else {
				long passedTime=newTick-lastTick;
				lastTick=newTick;
				String oldText=getText(ctx);
				long oldTime=time;
				advance(passedTime);
				// Example: direction 1, oldTime 500, 1000 ms passed gives time -500, which is a
				// crossing.
				if ((oldTime>=0 && time<0 && direction==1) || (oldTime<=0 && time>0 && direction==0)) {
					if (listener!=null) listener.onTimerChanged(this);
					result = true;
				}
				else if (listener!=null) {
					String newText=getText(ctx);
					if ((oldText==null && newText!=null) || (oldText!=null && newText==null) || !oldText.equalsIgnoreCase(newText)) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	final long scale(long t) {
		if (timeScale!=null) {
			// The scale works in double and the cast truncates toward zero.
			return (long)timeScale.apply(t);
		}
		else return t;
	}
	/**
	 * Текстовое представление текущего значения таймера/счетчика.
	 */
	public String getText(Context ctx) {
		if (mode==0) return scale(time)+"";
		// A minute is added when counting down from a positive value and subtracted when counting
		// up from a negative one: direction 1, time 30000 formats 90000.
		return FormatUtils.formatDuration(ctx, scale(time+(direction==1 && time>0 ? 60000 : direction==0 && time<0 ? -60000 : 0)), true);
	}

	/**
	 * Режим работы индикатора-таймера
	 */
	public final byte getMode() {
		return mode;
	}
	public void setInverted(byte aInverted) {
		inverted=aInverted;
	}
	public final byte getReversed() {
		// Returns 1 only when inverted is 0, otherwise 0.
		return inverted==0 ? (byte)1 : (byte)0;
	}
	public void setDirection(byte aDirection) {
		direction=aDirection;
	}
	public byte getInverted() {
		return inverted;
	}
	public byte getInitialInverted() {
		return initialInverted;
	}
	public byte getLastState() {
		return lastState;
	}
	public String getName() {
		return FormatUtils.isEmpty(name) ? "" : name;
	}
	public String getDescription() {
		return FormatUtils.isEmpty(description) ? "" : description;
	}

	// Бросает проверяемое исключение без объявления в сигнатуре
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
