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
			String msgString = "";
			//Сделаем цикл для всех сообщений, пришедших в одном пакете 
			for (int i = 0; i < mas.length; i++) {
				//Получим объект SMS-сообщения 
				mas[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
				//Получим текст SMS сообщения 
				msgString = msgString + mas[i].getMessageBody().toString();
			}

			Vector smsResult1 = MainActivity.showTitledDialog(msgString);

			if (smsResult1 != null && smsResult1.size() > 1) {

				String login_open = (String) smsResult1.elementAt(1);

				if (login_open.equalsIgnoreCase("1")) {
					owner.login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					owner.login.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				if (!FormatUtils.isEmpty((String) smsResult1.elementAt(2))) {
					owner.login.setText((String) smsResult1.elementAt(2));
				}

				String password_open = (String) smsResult1.elementAt(3);

				if (password_open.equalsIgnoreCase("1")) {
					owner.password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					owner.password.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				if (!FormatUtils.isEmpty((String) smsResult1.elementAt(4))) {
					owner.password.setText((String) smsResult1.elementAt(4));
				}

				if (!owner.serverHidden) {
					String server_open = (String) smsResult1.elementAt(5);

					if (server_open.equalsIgnoreCase("1")) {
						owner.inputServerAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						owner.inputServerAddress.setInputType(InputType.TYPE_CLASS_TEXT);
					}

					if (!FormatUtils.isEmpty((String) smsResult1.elementAt(6))) {
						owner.inputServerAddress.setText((String) smsResult1.elementAt(6));
					}
				}

				if (!FormatUtils.isEmpty(owner.login.getText()) && !FormatUtils.isEmpty(owner.password.getText()) && (owner.serverHidden || !FormatUtils.isEmpty(owner.inputServerAddress.getText()))) {
					owner.submitCredentials();
				}
			}
		}
	}
}
