/*
 * Keeps one byte array per RMS record store, always in record ID 1. hasRecord opens the store with
 * creation allowed and deletes it again if it holds no records, so a check never leaves an empty
 * store behind. saveRecord writes or overwrites record 1, and loadRecord reads it back. Errors are
 * printed and become false, no action, or null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * RMS存档工具类
 */
public class RecordUtil {

	/**
	 * 检查存档是否存在
	 * @param storeName 存档名称
	 * @return 存档是否存在
	 */
	public static boolean hasRecord(String storeName) {
		try {
			// Passing true creates a missing store; the else branch then deletes it, because it
			// has no records.
			RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
			if (recordstore.getNumRecords() > 0) {
				recordstore.closeRecordStore();
				recordstore = null;
				return true;
			} else {
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
				recordstore = null;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 删除存档
	 * @param storeName 存档名称
	 */
	public static void deleteStore(String storeName) {
	     try {
	    	 // hasRecord already deletes empty stores, so only a store that holds records reaches
	    	 // this delete.
	    	 if (hasRecord(storeName)) {
	    		 RecordStore.deleteRecordStore(storeName);
	    	 }
	     } catch (Exception e) {
	    	 e.printStackTrace();
	     }
	}

	/**
	 * 保存byte数组到存档
	 * @param storeName 存档名称
	 * @param buffer byte数组数据
	 */
	public static void saveRecord(String storeName, byte[] buffer) {
		try {
		     RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
		     // Only record ID 1 is used: the first save adds it, later saves overwrite it. The
		     // store is closed even when the write fails.
		     try {
		    	 if (recordstore.getNumRecords() > 0) {
		    		 recordstore.setRecord(1, buffer, 0, buffer.length);
		    	 } else {
		    		 recordstore.addRecord(buffer, 0, buffer.length);
		    	 }
		     } finally {
		    	 recordstore.closeRecordStore();
		     }
		     recordstore = null;
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}

	/**
	 * 从存档加载byte数组
	 * @param storeName 存档名称
	 * @return byte数组数据
	 */
	public static byte[] loadRecord(String storeName) {
		byte[] result = null;
		ByteArrayInputStream byteinputstream = null;
		DataInputStream datainputstream = null;
		try {
		     RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
		     if (recordstore.getNumRecords() > 0) {
		    	 // Reads only record ID 1, the one saveRecord writes.
		    	 byte[] data = recordstore.getRecord(1);
		    	 byteinputstream = new ByteArrayInputStream(data);
		    	 datainputstream = new DataInputStream(byteinputstream);
		    	 // available gives all remaining bytes of the record, so a 12-byte record yields a
		    	 // 12-byte array that is filled in one read.
		    	 result = new byte[datainputstream.available()];
				 datainputstream.read(result, 0, datainputstream.available());
				 byteinputstream.close();
				 recordstore.closeRecordStore();
		     } else {
		    	 recordstore.closeRecordStore();
		    	 // An empty store gives null; after an exception, result also stays null.
		    	 return null;
		     }
		     recordstore = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
