/*
 * Keeps records as id-to-byte-array entries in a HashMap, backed by a file in the app's private
 * files directory. The constructor loads that file, or creates it with a zero count if it is
 * absent. Changes stay in memory until flush rewrites the whole file. File layout: a 4-byte record
 * count, then for each record a 4-byte id, a 2-byte length and the bytes.
 */
package javax.microedition.storage;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class RecordStore{
	private HashMap records=new HashMap();
	private String name;
	private int recordCount;
	public RecordStore(String storeName) {
		name=storeName;
		load();
	}
	public static RecordStore open(String name,boolean create){
		return new RecordStore(name);
	}
	private void load(){
		try{
			File file=new File(com.game.core.Game.context.getFilesDir(),name);
			if(!file.exists()){
				if(!file.getParentFile().exists())file.getParentFile().mkdirs();
				file.createNewFile();
				DataOutputStream os=new DataOutputStream(new FileOutputStream(file));
				os.writeInt(0);
				os.close();
			}
			else{
				DataInputStream is=new DataInputStream(new FileInputStream(file));
				recordCount=is.readInt();
				for(int i=0;i<recordCount;i++){
					int key=is.readInt();
					// The length is a 2-byte value, matching the writeShort call in save.
					byte[] value=new byte[is.readShort()];
					is.readFully(value);
					records.put(new Integer(key), value);
				}
				is.close();
			}
		}
		catch(Exception e){
			// A read error is only logged, and any records read before the failure stay in the
			// map.
			e.printStackTrace();
		}
	}
	private void save(){
		try{
			File f=new File(com.game.core.Game.context.getFilesDir(),name);
			if(f.exists())f.delete();
			FileOutputStream fos = com.game.core.Game.context.openFileOutput(name,Context.MODE_PRIVATE); 
			// The whole file image is built in memory and then written out in a single call.
			ByteArrayOutputStream bos =new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);
			dos.writeInt(records.size());
			Iterator itr=records.keySet().iterator();
			while(itr.hasNext()){
				Integer key=(Integer)itr.next();
				byte[] value=(byte[])records.get(key);
				dos.writeInt(key.intValue());
				dos.writeShort(value.length);
				dos.write(value, 0, value.length);
			}
			fos.write(bos.toByteArray());
			fos.close();
			dos.close();
			bos.close();
		}
		catch(Exception e){}
	}
	public int getRecordCount() {
		return recordCount;
	}

	public int addRecord(byte[] data, int offset, int length) {
		// Ids come from pre-incrementing recordCount, so in a store loaded with 3 records the next
		// added record gets id 4.
		records.put(new Integer(++recordCount), data);
		return recordCount;
	}

	public RecordIterator enumerate(StoreMarker filter, StorageHelper comparator, boolean keepUpdated) {
		return new RecordIterator(records.keySet());
	}

	public void setRecord(int recordId, byte[] data, int offset, int length) {
		records.put(new Integer(recordId), data);
	}

	public byte[] getRecord(int recordId) {
		// Returns null for an id that was never stored.
		return (byte[])records.get(new Integer(recordId));
	}
	public void flush(){
		save();
	}
}
