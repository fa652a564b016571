/*
 * Reads and writes one save as a single byte record in a named MIDP record store, through an
 * in-memory buffer and a moving position. open either deletes and recreates the store with an
 * empty 128-byte buffer for writing, or loads record 1 into the buffer for reading. The read or
 * write calls then move position forward, and saveAndClose adds the written bytes as the store's
 * record and closes it. Writes and later reads must follow the same field order, and open must
 * come first.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {

    private RecordStore store;
    private int position;
    private byte[] buffer;
    private boolean writeMode;
    private AdventureCanvas canvas;
    
    /* ==========================================================
     * Function : storeExists
     * Purpose  : Check to see if recordstore exists
     * ========================================================== */   
    public boolean storeExists(String name){
        // Any failure other than the store not being found still counts as existing.
        boolean exists = true;
        
        try {
            store = RecordStore.openRecordStore(name, false);
        }
        catch(RecordStoreNotFoundException e){
            exists = false;
        }
        catch(Exception e) {
        }
        finally {
            // Closes the store opened above; if the open failed, this close fails too and is
            // ignored.
            try {store.closeRecordStore();}
            catch (Exception e){}
        }
        return exists;
    }
    
    /* ==========================================================
     * Method   : Constructor
     * Purpose  : Store reference to canvas and initialize
     *            the buffer file
     * ========================================================== */
    
    public SaveStore(AdventureCanvas canvas) {
        buffer = null;
        store = null;
        this.canvas = canvas;
    }
    
    public void readBytes(byte[] byteArray){
        // A read past the buffer's end throws.
        System.arraycopy(buffer, position, byteArray, 0, byteArray.length);
        position += byteArray.length;
    }
    
    public void writeBytes(byte[] byteArray){
        System.arraycopy(byteArray, 0, buffer, position, byteArray.length);
        position += byteArray.length;
        
    }
   
    public void saveAndClose(){
        
        try {
            // Only the first position bytes are stored, so the record is as long as what was
            // written, not 128.
            if (writeMode) store.addRecord(buffer, 0, position);
        }
        catch (RecordStoreException recordstoreexception) {}
        try {
            // The store is closed whether or not the record could be added.
            store.closeRecordStore();
            store = null;
        }
        catch (RecordStoreException recordstoreexception) {}
        buffer = null;
    }
    
    public boolean open(String storeName, boolean writeMode) {
        position = 0;
        try {
            // Deleting first gives a fresh store whose first record gets id 1, the id read mode
            // asks for.
            if (writeMode) RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e) {
        }
        this.writeMode = writeMode;
        try {
            store = RecordStore.openRecordStore(storeName, this.writeMode);
        }
        catch(RecordStoreException recordstoreexception3) {
            return false;
        }  
        if (this.writeMode) {
            // Everything written must fit in these 128 bytes.
            buffer = new byte[128];
        }
        else {
            try {
                buffer = store.getRecord(1);
            }
            catch(RecordStoreException recordstoreexception2) {
                // A store without record 1 is closed again and reported like a missing one.
                saveAndClose();
                return false;
            }
        }
        return true;         
    }
    
    /* ==========================================================
     * Method   : readInt
     * Purpose  : to read integer from buffer file
     * ========================================================== */
    
    public int readInt() {
        int data = readIntAt(buffer, position); 
        position += 4;
        return data;
    }

    /**
     * Big-endian: the first byte is the highest, so bytes 00 00 01 02 give 258.
     */
    public static int readIntAt(byte[] buffer, int position) {
        int value = 0;
        int byteNum = 0;
        for (int i = 0; i < 4; i++) {
            
            byteNum = buffer[position + i] & 0xff;
            value += byteNum << ((3-i) * 8);
        }
        return value;
    }
    
    public void writeInt(int data) {
        writeIntAt(buffer, position, data);
        position += 4;
    }    
        
    public static void writeIntAt(byte[] buffer, int position, int data) {
        int byteNum = 0;
        for (int i = 0; i < 4; i++) {
            byteNum = data >> ((3-i) * 8);
            buffer[position + i] = (byte) (byteNum & 0xff);
        }
    }        
     
    /* ==========================================================
     * Method   : readString
     * Purpose  : to read string from buffer file
     * ========================================================== */    
    public String readString(int len) {
        byte[] data = new byte[len];
        readBytes(data);        
        // trim removes the zero padding writeString adds, along with any spaces at either end.
        return new String(data).trim(); 
    }
    
    public void writeString(String data, int len) {        
        byte[] dataOut = new byte[len];        
        // Shorter text is padded with zero bytes up to len; the text must not be longer than len
        // bytes.
        System.arraycopy(data.getBytes(), 0, dataOut, 0, data.getBytes().length);
        writeBytes(dataOut);
    }    
}
