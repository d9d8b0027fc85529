/*
 * The connection service implements these methods and MmsQueue calls them. setListener registers
 * the queue so acknowledgements of sent parts reach it, and sendPacket takes one DataChunkPacket
 * per part.
 */
package app.mms;

import android.app.NotificationManager;

import ru.calbeto.net.packet.DataChunkPacket;

/**
 * What MmsQueue needs from the service that owns the connection: the parts go out through it,
 * it shows the progress notifications, and it hands the server's acknowledgement of each part
 * back to the queue (MmsQueue.onPartSent).
 */
public interface MmsTransport {
	void setListener(MmsQueue queue);

	NotificationManager getNotificationManager();

	void showNotification(int id, int icon, String title, long when, String text);

	void sendPacket(DataChunkPacket packet);
}
