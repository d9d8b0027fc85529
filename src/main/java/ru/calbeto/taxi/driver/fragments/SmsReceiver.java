/*
 * Broadcast receiver that fills the login form of a LoginFragment from an incoming SMS. It joins
 * the bodies of all PDUs in the broadcast and splits the text with
 * MainActivity.extractEncodedParams. If at least seven fields come back, fields 1 to 6 are used as
 * flag and value pairs for login, password and server. The credentials are submitted once the
 * needed fields are filled.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.text.InputType;

import java.util.Vector;

import ru.calbeto.taxi.driver.MainActivity;
import ru.calbeto.taxi.driver.util.FormatUtils;

class SmsReceiver extends BroadcastReceiver {

	final LoginFragment owner;

	SmsReceiver(final LoginFragment smsRequestFragment) {
		this.owner = smsRequestFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		//получаем данные пакета 
		Bundle b = intent.getExtras();
		//если данные есть, то обрабатываем их 
		if (b != null) {
			//PDU SMS-сообщений 
			Object[] pdusObj = (Object[]) b.get("pdus");
			//Получим массив посланий SMS 
			SmsMessage[] mas = new SmsMessage[pdusObj.length];
			// The message parts are appended in PDU order to form one text.
			String msgString = "";
			//Сделаем цикл для всех сообщений, пришедших в одном пакете 
			for (int i = 0; i < mas.length; i++) {
				//Получим объект SMS-сообщения 
				mas[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				//Получим текст SMS сообщения 
				msgString = msgString + mas[i].getMessageBody().toString();
			}

			Vector smsFields = MainActivity.extractEncodedParams(msgString);

			// Fewer than seven fields leaves the form untouched; field 0 is never read.
			if (smsFields != null && smsFields.size() > 6) {

				String login_open = (String) smsFields.elementAt(1);

				// A flag of "1" makes the field a masked password input; any other value shows
				// plain text.
				if (login_open.equalsIgnoreCase("1")) {
					owner.loginView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					owner.loginView.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				// An empty value keeps whatever the field already holds.
				if (!FormatUtils.isEmpty((String) smsFields.elementAt(2))) {
					owner.loginView.setText((String) smsFields.elementAt(2));
				}

				String password_open = (String) smsFields.elementAt(3);

				if (password_open.equalsIgnoreCase("1")) {
					owner.passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					owner.passwordView.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				if (!FormatUtils.isEmpty((String) smsFields.elementAt(4))) {
					owner.passwordView.setText((String) smsFields.elementAt(4));
				}

				// The server fields are applied only while the fragment has not loaded its
				// settings.
				if (!owner.settingsLoaded) {
					String server_open = (String) smsFields.elementAt(5);

					if (server_open.equalsIgnoreCase("1")) {
						owner.serversView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						owner.serversView.setInputType(InputType.TYPE_CLASS_TEXT);
					}

					if (!FormatUtils.isEmpty((String) smsFields.elementAt(6))) {
						owner.serversView.setText((String) smsFields.elementAt(6));
					}
				}

				// Submits when login and password are set and either the settings are loaded or a
				// server is entered.
				if (!FormatUtils.isEmpty(owner.loginView.getText()) && !FormatUtils.isEmpty(owner.passwordView.getText()) && (owner.settingsLoaded || !FormatUtils.isEmpty(owner.serversView.getText()))) {
					owner.submitCredentials();
				}
			}
		}
	}
}
