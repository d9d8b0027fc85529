/*
 * Splits images and text notes into part files and sends them one part at a time through an
 * MmsTransport, keeping progress in preference 203 so it survives restarts. send writes the parts
 * to an external-storage cache and appends a queue entry; sendNextPart loads the head entry's
 * current part and sends it. onPartSent advances or removes the entry and dropFirstPart rewinds
 * the head to part 0, each then starting a worker thread for the next part. The sending flag
 * allows one part in flight, and start must run first to set the context, listener and id counter.
 */
package app.mms;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.calbeto.connection.StateListener;
import ru.calbeto.net.packet.DataChunkPacket;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class MmsQueue implements StateListener {

	/**
	 * Part size in bytes, 15 * 1024 = 15360; a 40000-byte image gives 40000 / 15360 = 2 full parts
	 * plus a 9280-byte remainder.
	 */
	final int maxPartSize = 15 * 1024;
	/**
	 * Guards the read-modify-write of preference 203 in appendToQueue, removeFromQueue and
	 * onPartSent.
	 */
	final static Object lock = new Object();
	static MmsQueue instance;
	static String cachePath = "";
	static Object pathLock = new Object();
	
	MmsTransport listener;
	
	// последний выданный идентификатор пакета
	int partCounter = 0;
	
	/**
	 * True while a sent part awaits onPartSent; sendNextPart returns at once while it is set.
	 */
	volatile boolean sending = false;

	NotificationManager notificationManager;
	List notificationIds = new ArrayList();
	
	Context context;
	
	public synchronized static MmsQueue getInstance() {
		if(instance == null) {
			instance = new MmsQueue();
		}

		return instance;
	}
	
	private MmsQueue() {
	}
	
	private void notifyProgress(int id, int part, int totalParts) {
		// Percent of parts done, counting part as zero-based: part 1 of 4 gives 2 * 100 / 4 = 50.
		// A zero total divides by part + 1 instead, giving 100.
		int percent = ((part + 1) * 100) / (totalParts == 0 ? part + 1 : totalParts);
		
		listener.showNotification(id, R.drawable.cmd_free_mms, "Отправка бесплатной MMS", System.currentTimeMillis(), "отправлено " + percent + "%");
	}

	/**
	 * Fields in order are packet id, type (0 image data, 1 note), message count, message index,
	 * part count, part index and running file number; sendNextPart parses them back by splitting
	 * the name on '_'.
	 */
	String buildPartName(int messageId, int type, int totalMessages, int messageIndex, int totalParts, int partIndex, int fileCounter) {
		return String.format("%d_%d_%d_%d_%d_%d_%d.bin", messageId, type, totalMessages, messageIndex, totalParts, partIndex, fileCounter);
	}


	/**
	 * Turns each map's "image" Bitmap and "comment" String into part files under one new packet
	 * id, then queues them as a single entry. The caller's list is emptied afterwards, and any
	 * exception is logged rather than thrown.
	 */
	public void send(ArrayList requestData) {
		try {
			int packetId = nextId();
			int i = 0;
			int packetCounter = 0;
			
			StringBuffer indexes = new StringBuffer();

			for(Map node : (ArrayList<Map>) requestData) {
				Bitmap bitmap = (Bitmap) node.get("image");
				String comment = (String) node.get("comment");
				
				byte[] src = null;
				
				if(bitmap != null) {			
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// An IOException here leaves src null, so only the note, if any, is
						// written for this message.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						src = bos.toByteArray();
						bos.close();
					} catch(IOException e) {
						ErrorLog.log("Ошибка при подкотовке MMS", e);
					}
				}

				// totalParts counts image parts plus one for a note: 40000 bytes with a note gives
				// 2 + 1 + 1 = 4. It stays 0 when there is no image.
				int totalParts = 0;
				int reminding = 0;
				
				if(src != null) {
					totalParts = src.length / maxPartSize;
					reminding = src.length % maxPartSize;
					
					if(reminding > 0) {
						totalParts++;
					}
					
					if(!TextUtils.isEmpty(comment)) {
						totalParts++;
					}
				}


				// сначала раскладываем бинарные данные по файлам частей
				int x = 0;
				int y = 0;
				
				if(src != null) {
					while(true) {
						// Full parts are cut only while more than one part's worth remains, so an
						// exact multiple such as 30720 bytes leaves its last full part to the
						// remainder branch below.
						if(src.length > x + maxPartSize) {
							byte[] buffer = new byte[maxPartSize];
							System.arraycopy(src, x, buffer, 0, buffer.length);
							x+= maxPartSize;

							String partName = buildPartName(packetId, 0, requestData.size(), i, totalParts, y, packetCounter);
							packetCounter++;
							
							// Only the very first name of the packet goes in without a leading
							// comma.
							if(y > 0 || i > 0) {
								indexes.append(',').append(partName);
							} else {
								indexes.append(partName);
							}
							
							FileStorage.writeFile(getCachePath(), partName, buffer);
							y++;
						} else {
							break;
						}
					}

					if(src.length - x > 0) {
						byte[] buffer = new byte[src.length - x];
						System.arraycopy(src, x, buffer, 0, src.length - x);
						
						String partName = buildPartName(packetId, 0, requestData.size(), i, totalParts, y, packetCounter);
						
						packetCounter++;
						
						if(y > 0 || i > 0) {
							indexes.append(',').append(partName);
						} else {
							indexes.append(partName);
						}
						
						FileStorage.writeFile(getCachePath(), partName, buffer);
						y++;
					}
				}

				// текстовое примечание идёт отдельной частью
				if(!TextUtils.isEmpty(comment)) {
					// Type 1 marks the note; its part index is y, the next index after the image
					// parts.
					String partName = buildPartName(packetId, 1, requestData.size(), i, totalParts, y, packetCounter);
					packetCounter++;
					
					if(y > 0 || i > 0) {
						indexes.append(',').append(partName);
					} else {
						indexes.append(partName);
					}					
					
					FileStorage.writeFile(getCachePath(), partName, BinaryReader.toBytes(comment, true));
				}

				i++;
			}
			
			requestData.clear();
			System.gc();
			
			String indexesStr = indexes.toString();
			
			String queueStr = buildQueueEntry(packetId, 0, indexesStr);
			
			FormatUtils.splitString(indexesStr, ",", true);
			
			appendToQueue(queueStr);
		} catch(Exception e) {
			ErrorLog.log("Ошибка при отправке бесплатной MMS", e);
		}
	}
	
	// запись очереди (ключ 203): пакет;номер текущей части;имена файлов частей через ','
	// записи разделены '#'
	String buildQueueEntry(int packetId, int partId, String parts) {
		return String.format("%d;%d;%s", packetId, partId, parts);
	}

	/**
	 * Adds the entry after any existing ones, so earlier packets are sent first, then tries to
	 * send at once; an empty entry is ignored.
	 */
	private void appendToQueue(String indexStr) {
		if(!TextUtils.isEmpty(indexStr)) {
			synchronized (lock) {		
				String oldQueue = ServerConfig.getInstance().getPrefs(context).getString(203, "");
				
				if(!TextUtils.isEmpty(oldQueue)) {
					indexStr = oldQueue + "#" + indexStr;
				}
				
				ServerConfig.getInstance().getPrefs(context).putString(203, indexStr);
			}
			
			// Runs outside the lock on the caller's thread and returns straight away if a part is
			// already in flight.
			sendNextPart();
		}
	}

	protected void startWorker() {
		Thread t = new Thread(new MmsSendTask(this));
		t.start();
	}

	/**
	 * Synchronized on this queue, so one thread at a time picks and sends a part. Every branch
	 * returns after the first non-empty entry, so only the head packet is worked on; an entry it
	 * cannot send is removed and a worker retries with the next one.
	 */
	protected synchronized void sendNextPart() {
		if(sending) {
			return;
		}
		
		String indexStr = ServerConfig.getInstance().getPrefs(context).getString(203, "");
		
		if(TextUtils.isEmpty(indexStr)) {
			return;
		}

		String[] entries = TextUtils.split(indexStr, "#");
		
		for(int i = 0; i < entries.length; ++i) {
			if(!TextUtils.isEmpty(entries[i])) {
				String[] pair = TextUtils.split(entries[i], ";");
				
				int packetId = Integer.parseInt(pair[0]);
				int partId = Integer.parseInt(pair[1]);
				String parts = pair[2];
				
				if(TextUtils.isEmpty(parts)) {
					removeFromQueue(packetId);
					startWorker();
					return;
				}
				
				String[] partNames = TextUtils.split(parts, ",");
				
				// A part index past the end of the name list drops the whole packet.
				if(partNames != null && partNames.length > partId) {
					String fileName = partNames[partId];
				
					try {
						byte[] data = FileStorage.readFile(getCachePath(), fileName);
	
						if(data == null) {
							removeFromQueue(packetId);
							startWorker();
							
							return;
						}
					
						// For "7_0_2_0_3_1_1.bin" the fields after cutting the extension are 7, 0,
						// 2, 0, 3, 1, 1: type 0, message 0 of 2, part 1 of 3, file number 1.
						fileName = fileName.substring(0, fileName.indexOf("."));
						String[] fields = TextUtils.split(fileName, "_");
						
						DataChunkPacket packet = new DataChunkPacket(packetId, Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Byte.parseByte(fields[1]), Integer.parseInt(fields[6]), data);				
	
						// Set before the part goes out, since its acknowledgement may come first;
						// cleared again by onPartSent or dropFirstPart.
						sending = true;
						listener.sendPacket(packet);
						
						return;
					} catch(Exception e) {
						// A failed read or send clears the flag and leaves the entry as it is, so
						// the same part is tried on the next call.
						sending = false;
						ErrorLog.log("Не удалось отправить часть MMS: " + fileName, e);
						return;
					}
				} else {
					removeFromQueue(packetId);
					startWorker();
					return;
				}
			}
		}
	}
	
	void cancelNotification(int packetId) {
		notificationManager.cancel(packetId);
		// The Integer cast makes this List.remove(Object), removing the id value rather than the
		// element at that index.
		notificationIds.remove((Integer)packetId);
	}
	
	/**
	 * Rebuilds the queue from every entry whose packet id differs, then cancels that packet's
	 * notification.
	 */
	private void removeFromQueue(int packetId) {
		// Serialised with appendToQueue and onPartSent, like their rewrites of preference 203.
		synchronized (lock) {
			String indexStr = ServerConfig.getInstance().getPrefs(context).getString(203, "");

			String s = "";
			
			if(!TextUtils.isEmpty(indexStr)) {
				String[] entries = TextUtils.split(indexStr, "#");
			
				for(int i = 0; i < entries.length; ++i) {
					String[] pair = TextUtils.split(entries[i], ";");
					
					int curPacketId = Integer.parseInt(pair[0]);
					
					if(packetId != curPacketId) {
						if(TextUtils.isEmpty(s)) {
							s = entries[i];
						} else {
							s+= "#" + entries[i];
						}
					}
				}
			}			
			
			ServerConfig.getInstance().getPrefs(context).putString(203, s);
		}
		
		cancelNotification(packetId);
	}

	/**
	 * Ids continue from partCounter, which start seeds from preference 202 and each new id is
	 * saved to, so that ids stay unique after a restart.
	 */
	private synchronized int nextId() {
		int result = partCounter + 1;
		partCounter++;
		ServerConfig.getInstance().getPrefs(context).putInt(202, partCounter);
		
		return result;
	}

	/**
	 * Empties the cache directory and recreates it if it no longer exists; failures are only
	 * logged.
	 */
	private void createCacheDir() {
		try {
			FileStorage.clearDirectory(getCachePath());
			
			File f = new File(getCachePath());
			
			if(!f.exists() && !f.mkdir()) {
				throw new Exception("Не могу создать папку для MMS: " + f.getAbsolutePath());
			}
		} catch(Exception e) {
			ErrorLog.log("Не удалось почистить кэш файлов с данными MMS", e);
		}
	}
	
	/**
	 * Resolves the cache directory once as maxima/mms under external storage, creating each level
	 * as needed; a failure reaches the caller and leaves cachePath empty, so the next call tries
	 * again.
	 */
	private String getCachePath() throws Exception {
		try {
			synchronized(pathLock) {			
				if(TextUtils.isEmpty(cachePath)) {
					File extStorage = Environment.getExternalStorageDirectory();
					
					if(extStorage == null) {
						throw new Exception("Отсутствует доступ к карте памяти");
					}
					
					File f = new File(extStorage.getAbsolutePath() + "/maxima");
			
					if(!f.exists() && !f.mkdir()) {
						throw new Exception("Не могу создать папку для MMS: " + f.getAbsolutePath());
					}
					
					f = new File(f.getAbsolutePath() + "/mms");
	
					if(!f.exists() && !f.mkdir()) {
						throw new Exception("Не могу создать папку для MMS: " + f.getAbsolutePath());
					}
					
					cachePath = f.getAbsolutePath();
				}
			}
		} catch(Throwable e) {
			throw e;
		}

		return cachePath;
	}

	/**
	 * Rewinds the head entry to part 0, keeps the rest of the queue and starts a worker, so the
	 * head packet is sent again from its first part. Clearing sending first lets this work even
	 * when a part was left unacknowledged.
	 */
	private void dropFirstPart() {
		sending = false;
		
		String indexStr = ServerConfig.getInstance().getPrefs(context).getString(203, "");
		
		if(!TextUtils.isEmpty(indexStr)) {
			String[] entries = TextUtils.split(indexStr, "#");
			
			String[] pair = TextUtils.split(entries[0], ";");
			
			int packetId = Integer.parseInt(pair[0]);
			int pos = Integer.parseInt(pair[0]);
			String parts = pair[2];
			
			String[] indexes = TextUtils.split(parts, ",");
			
			String newIndex = "";
			
			int offset = 1;
			
			// позиция разделителя
			int hashPos = indexStr.indexOf("#");
			
			// With a later entry present, everything after the first '#' is kept unchanged behind
			// the rewritten head.
			if(hashPos > 0) {
				String buildIndexStr = indexStr.substring(hashPos + offset);
				
				newIndex = String.format("%s#%s", buildQueueEntry(packetId, 0, parts), buildIndexStr);
			} else {
				newIndex = buildQueueEntry(packetId, 0, parts);
			}
			
			ServerConfig.getInstance().getPrefs(context).putString(203, newIndex);
			
			startWorker();
		}
	}

	/**
	 * Called when a part is acknowledged. It finds the entry for packetId and either removes it
	 * after its last part or sets its next part index, then starts a worker, except when the
	 * finished packet was the only one.
	 */
	public void onPartSent(int packetId, int partId) {
		sending = false;
	
		synchronized (lock) {
			String indexStr = ServerConfig.getInstance().getPrefs(context).getString(203, "");
			
			if(!TextUtils.isEmpty(indexStr)) {
				String[] entries = TextUtils.split(indexStr, "#");
				
				for(int i = 0; i < entries.length; ++i) {
					String[] pair = TextUtils.split(entries[i], ";");
					
					int curPacketId = Integer.parseInt(pair[0]);
					
					if(curPacketId == packetId) {
						String parts = pair[2];
						
						String[] partsArr = TextUtils.split(parts, ",");
						
						if(partsArr.length == partId + 1) {
							// завершена отправка пакета, теперь пора подчистить мусор
							cancelNotification(curPacketId);
							
							if(entries.length == 1) {
								// последний пакет, чистим все
								ServerConfig.getInstance().getPrefs(context).putString(203, "");
								// With the queue empty, every part file left in the cache is
								// deleted.
								createCacheDir();
								
								return;
							}

							// Drops the text up to the first '#', which is the head entry.
							String buildIndexStr = indexStr.substring(indexStr.indexOf("#") + 1);
							
							ServerConfig.getInstance().getPrefs(context).putString(203, buildIndexStr);
							break;
						} else {
							String firstPartName = partsArr[0];
							
							firstPartName = firstPartName.substring(0, firstPartName.indexOf("."));
							String[] fields = TextUtils.split(firstPartName, "_");							
							
							notifyProgress(curPacketId, partId, partsArr.length);
							
							String newIndex = "";
							
							int offset = 1;
							
							// позиция разделителя
							int hashPos = indexStr.indexOf("#");
							
							if(hashPos > 0) {
								String buildIndexStr = indexStr.substring(hashPos + offset);
								
								// Writes the matched packet with partId + 1 as the new head,
								// followed by whatever came after the first '#'.
								newIndex = String.format("%s#%s", buildQueueEntry(packetId, partId + 1, parts), buildIndexStr);
							} else {
								newIndex = buildQueueEntry(packetId, partId + 1, parts);
							}
							
							ServerConfig.getInstance().getPrefs(context).putString(203, newIndex);
							break;
						}
					}
				}
			}
			
			startWorker();
		}
	}

	@Override
	public void onStateChanged(boolean state) {
		if(state) {
			dropFirstPart();
		}
	}

	/**
	 * Only acts while nothing is in flight. Seeds partCounter from preference 202, registers this
	 * queue with the transport, then rewinds and resumes the head packet through dropFirstPart.
	 */
	public void start(Context context, MmsTransport listener) {
		if(!sending) {
			this.listener = listener;
			this.context = context;
			
			partCounter = ServerConfig.getInstance().getPrefs(context).getInt(202, 0);
	
			this.listener.setListener(this);
	
			notificationManager = this.listener.getNotificationManager();
	
			dropFirstPart();
		}
	}	
}
