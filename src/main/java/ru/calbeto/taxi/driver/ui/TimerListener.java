package ru.calbeto.taxi.driver.ui;

/**
 * Слушатель событий работы таймера/счетчика.
 * <b>onTimerChanged</b> - вызывается при переходе значения таймера через ноль.
 */
public interface TimerListener {
	/**
	 * Called from TimerRecord.update when the value crosses zero, before update returns true.
	 */
	void onTimerChanged(TimerRecord source);
}
