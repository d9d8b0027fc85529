/*
 * Opens the sound folder picker when the preference is tapped and logs any exception with a
 * message. Returning false reports the click as not handled by this listener.
 */
package ru.calbeto.taxi.driver;

import android.preference.Preference;

import ru.calbeto.taxi.driver.util.ErrorLog;

class SoundPathPreferenceListener implements Preference.OnPreferenceClickListener {
    final OptionsActivity_Signals signals;

    SoundPathPreferenceListener(final OptionsActivity_Signals a) {
        this.signals = a;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        try {
            this.signals.openFolderPicker();
        }
        catch (Exception e) {
            ErrorLog.log("Ошибка при редактировании пути по-умолчанию к звуковым файлам", e);
        }
        return false;
    }
}
