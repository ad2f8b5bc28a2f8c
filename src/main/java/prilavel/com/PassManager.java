/*
 * Handles device registration kept in a record store. On first run checkLicense seeds the store
 * with a device code, the scrambled platform name, state bytes and user data. It then reads them
 * back to choose between the registration canvas and the main menu. The device code comes from the
 * local Bluetooth address, or, when status is nonzero, from the platform name padded with the
 * prefix to twelve characters. Four records carry a flag byte that writeRecords sets to 1, after
 * which checkLicense can reach the main menu. setCode must precede openStore, and recordIds and
 * the prefix must be set before checkLicense.
 */
package prilavel.com;

import javax.bluetooth.LocalDevice;
import javax.microedition.rms.RecordStore;

public final class PassManager {

    private String serialKey = "";
    
    public static byte[] keyBytes;
    public static byte[] sharedBytes;
    
    /**
     * 0 means the device code is read from the Bluetooth address; any other value means buildCode
     * makes it. It starts from Config.addressMode and is written back there by
     * readBluetoothAddress.
     */
    public byte status;
    
    private MBook midlet;
    private RecordStoreHelper recordHelper;
    private RecordStore recordStore;   
    /**
     * Record IDs by role, as checkLicense and writeRecords use them: [0] key status in byte 0, [1]
     * device code, [2] scrambled platform name, [3] state bytes, [4] Config.storedInfo, [5]
     * Config.userName. At least six entries are needed.
     */
    public byte[] recordIds;
    /**
     * Record store name passed to openStore, so setCode must run first.
     */
    private String code = "";
    /**
     * Bytes kept after the flag byte of record [3]. The initial single zero is what first-run
     * seeding stores, and checkLicense replaces it with what it reads back.
     */
    private byte[] stateBytes = new byte[] {0};
    
    public String activationCode = "";
    
    private SmsReader smsReader;
    public RegistrationCanvas profileForm;
    
    public PassManager(MBook myMB) {
        midlet = myMB;
        status = Config.addressMode;
    }
	public final void openStore(){
	    recordHelper = new RecordStoreHelper();
	    recordStore = recordHelper.openStore(code);
	}
	
    public final void closeStore() {
        recordHelper.closeStore(recordStore);
    }
    
    public final void checkLicense() 
    {

        int nextRecordId = recordHelper.getNextRecordID(recordStore);
        
        String name= System.getProperty("microedition.platform");
        if(name==null)
        	name="MM";
        Config.platformName=name;
        byte[] temp_1 = name.getBytes();
        byte[] temp_2 = name.getBytes();
        // scramble the platform name before it is stored and compared
        for(int i=0; i<name.length() ;i++){       	
        	temp_1[i]=(byte)((temp_2[i]-(byte)40)*(i-10));
        }
        name = new String(temp_1);
        
        // Same test as nextRecordId == 1. A store that has never held a record reports 1 as its
        // next ID, so this branch seeds the records once.
        if ( (byte) (nextRecordId == 1 ? (byte) -1 : (byte) 0) != 0) {
            
            if(status==0){
                activationCode = this.readBluetoothAddress();
                System.out.println(" code : "+activationCode);
            }
            else{
                activationCode = buildCode();
            }
        	// Without a code nothing is seeded, so the next call still finds an empty store and
        	// tries again.
        	if(activationCode.compareTo("") == 0){
                profileForm = new RegistrationCanvas(midlet);
                profileForm.showReady();
                midlet.setCurrent(profileForm);
                return;
        	}
            String derived = midlet.scrollbar.loadTitle();
            // without licence data in the resources nothing is derived, and the device code stands
            if (derived.compareTo("") != 0)
                activationCode = derived;
            // All-zero placeholder one byte longer than stateBytes. One copy is added per entry in
            // recordIds so that each listed ID has a record to overwrite, provided the IDs match
            // the ones these additions receive.
            byte[] temp_Data = new byte[stateBytes.length + 1];
            
            for (int i = 0; i < recordIds.length; i++)
                recordHelper.addRecord(recordStore, temp_Data);
            
            // Record [3] layout is flag byte 0 first, then stateBytes, giving {0, 0} on first run.
            temp_Data[0] = (byte) 0;
            System.arraycopy(stateBytes, 0, temp_Data, 1, stateBytes.length);    
            recordHelper.setRecord(recordStore,  temp_Data, (int) recordIds[3]);
            
            byte[] storedBytes = Config.storedInfo.getBytes();
			recordHelper.setRecord(recordStore, storedBytes, recordIds[4]);
            
            byte[] temp_Code = activationCode.getBytes();
            temp_Data = new byte[temp_Code.length + 1];
            // Record [1] layout puts a flag byte 0 after the first two code bytes. For example
            // "ABCD" becomes A, B, 0, C, D, so the code needs at least two bytes.
            System.arraycopy(temp_Code, 0, temp_Data, 0, 2);
            temp_Data[2] = (byte) 0;
            System.arraycopy(temp_Code, 2, temp_Data, 3,temp_Data.length - 3);
            recordHelper.setRecord(recordStore,  temp_Data, (int) recordIds[1]);            

            // stateBytes is still {0} here, so record [0] starts with key status 0 and the
            // read-back below sends a fresh install to the registration canvas.
            recordHelper.setRecord(recordStore,  stateBytes, (int) recordIds[0]);                                  

            storedBytes = Config.userName.getBytes();
			recordHelper.setRecord(recordStore, storedBytes, recordIds[5]);
			
            byte[] temp_name = name.getBytes();
            temp_Data = new byte[temp_name.length + 1];
			
            // Record [2] layout is the scrambled name with a flag byte 0 before its last byte, so
            // scrambled bytes s0 s1 are stored as s0, 0, s1. The flag overwrites the last copied
            // byte, and that name byte is put back after it.
            System.arraycopy(temp_name, 0, temp_Data, 0, temp_Data.length - 1);
            temp_Data[temp_Data.length - 2] = (byte) 0;
            temp_Data[temp_Data.length - 1] = temp_name[((int)temp_name.length)-1];
            recordHelper.setRecord(recordStore,  temp_Data, (int) recordIds[2]);                                  
            
        }
        // Collects the three flags read back: [0] from the code record, [1] from the name record,
        // [2] from the state record.
        byte[] temp_Data = new byte[3];
        
        byte[] recordData = recordHelper.getRecord(recordStore, recordIds[0]);
        // a state record that cannot be read (a bad record id in the resources) counts as not registered
        int key_status = recordData == null ? 0 : recordData[0];

        recordData = recordHelper.getRecord(recordStore, (int) recordIds[1]);
        temp_Data[0] = recordData[2];
        
        // Drops the flag at index 2 to rebuild the code, reversing the seeding layout.
        byte[] newBuffer = new byte[recordData.length - 1];
        System.arraycopy(recordData, 0, newBuffer, 0, 2);
        System.arraycopy(recordData, 3, newBuffer, 2, newBuffer.length - 2);
        
        recordData = newBuffer;
        activationCode = new String(recordData);        
        
        recordData = recordHelper.getRecord(recordStore, (int) recordIds[2]);
        // Rebuilds the name by dropping the byte before the last one, which is the flag, and
        // keeping the last byte.
        newBuffer = new byte[(int) (recordData.length - 1)];
        System.arraycopy(recordData, 0, newBuffer, 0,  newBuffer.length - 1);
        
        temp_Data[1] = recordData[recordData.length - 2];
        newBuffer[newBuffer.length - 1] = recordData[recordData.length - 1];
        String readedName = new String(newBuffer);
        
        recordData = recordHelper.getRecord(recordStore, (int) recordIds[3]);
        temp_Data[2] = recordData[0];
        newBuffer = new byte[recordData.length - 1];
        System.arraycopy(recordData, 1, newBuffer, 0,  newBuffer.length);
        
        stateBytes = newBuffer;
        
        recordData = recordHelper.getRecord(recordStore, (int) recordIds[4]);
        if (recordData != null) {
            if (recordData.length > 0)
            {
                Config.storedInfo = new String(recordData);
            }
        }
        recordData = recordHelper.getRecord(recordStore, (int) recordIds[5]);
        if (recordData != null) {
            if (recordData.length > 0)
            {
            	Config.userName = new String(recordData);
            }
        }
        // If there is no registration yet, or the stored name differs from the current platform
        // name, the user is sent back to register with the stored code.
        if (key_status == 0 || readedName.compareTo(name) != 0) {

            if (profileForm == null)
                profileForm = new RegistrationCanvas(midlet);
            
            profileForm.code = activationCode;
            profileForm.prepareSubmit();
            midlet.setCurrent(profileForm);
            return;
        }
        // Passes only when the AND of the three flags is exactly 1, as after writeRecords sets
        // each to 1. A single 0 flag, e.g. 1 & 0 & 1 = 0, keeps the registration canvas.
        if((temp_Data[0] & temp_Data[1] & temp_Data[2]) == 1){
	        profileForm = null;
			
	        midlet.mainMenu.onSelect();
	
        }else{
        	profileForm.code = activationCode;
        	profileForm.prepareSubmit();
        	profileForm.repaint();
        }
		
    }
    private String readBluetoothAddress(){
    	String address;
    	try {
    		// status is raised to 1 before the lookup and cleared only if the lookup succeeds. A
    		// failure therefore switches this manager, and later ones through Config.addressMode,
    		// to buildCode.
    		status =1;
			LocalDevice myDevice = LocalDevice.getLocalDevice();
			address = myDevice.getBluetoothAddress();
			status = 0;
		} catch (Exception e) {
			address = "";
			e.printStackTrace();
		}
		
        Config.addressMode=status;
		return address;
    }
    
    public final void startBackgroundTask() {

        // Runs only on an empty store. The address the thread reads is dropped; what it leaves
        // behind is status and Config.addressMode, from which checkLicense picks the code source.
        int nextRecordId = recordHelper.getNextRecordID(recordStore);
        
        if (nextRecordId == 1) {
            Thread test = new Thread(new AddressFetchTask(this));
            test.start();
        }
    }
    
    public final void setCode(String ver) {
        code = ver;
    }
    private String prefix;
    public final void setPrefix(String pr) {
        prefix = pr;
    }
    public final String getPrefix(){
    	return prefix;
    }
    
    /**
     * Sets the key status and the three flag bytes to 1 and saves the current stored info and user
     * name. It rebuilds record [3] from stateBytes, so checkLicense should have read the store
     * first.
     */
    public final void writeRecords() {
        
        byte[] recordData = recordHelper.getRecord(recordStore, (int) recordIds[0]);
        recordData[0] = 1;
        recordHelper.setRecord(recordStore,  recordData, recordIds[0]);

        byte[] newVal = new byte[stateBytes.length + 1];
        newVal[0] = (byte) 1;
        System.arraycopy(stateBytes, 0, newVal, 1, stateBytes.length);                                
        recordHelper.setRecord(recordStore, newVal, (int) recordIds[3]);
        
    	recordData = recordHelper.getRecord(recordStore, (int) recordIds[2]);
        // The flag sits at length - 2 in the name record and at index 2 in the code record.
        recordData[(int)recordData.length-2] = (byte) 1;        
        recordHelper.setRecord(recordStore,  recordData, (int)recordIds[2]);
        
        recordData = recordHelper.getRecord(recordStore, (int) recordIds[1]);
        recordData[2] = (byte) 1;        
        recordHelper.setRecord(recordStore,  recordData, (int)recordIds[1]);
        
        byte[] storedBytes = Config.storedInfo.getBytes();
		recordHelper.setRecord(recordStore, storedBytes, recordIds[4]);
		storedBytes = Config.userName.getBytes();
		recordHelper.setRecord(recordStore, storedBytes, recordIds[5]);
    }    
    /**
     * Expects a reply of the form text:code,name, with the first colon before the first comma. The
     * code between them goes, trimmed and upper-cased, into profileForm.userName, and everything
     * after the first comma becomes Config.userName. For example "OK:ab12,Jo" gives AB12 and Jo.
     */
    public final void handleResponse(String strServer) {

        profileForm.closeDialog();

        int indexCode = strServer.indexOf(":");
        int indexName = strServer.indexOf(",");
        String Code = "";
        String Name = "";
        if (indexCode != -1 && indexName != -1) {
        	Code += strServer.substring(indexCode + 1, indexName);
        	Name += strServer.substring(indexName + 1, strServer.length());
           
        	profileForm.userName = Code.trim().toUpperCase();
        	activationCode = activationCode.trim();
        	Config.userName=Name;
        	midlet.scrollbar.checkPassword();           
		} else {
			// Without both separators nothing is stored and the warning is shown.
			profileForm.showWarning();
		}


    }
    
    /**
     * Listens for binary SMS on Config.smsPort and reports back to this manager with tag 0. A
     * failure to open is only printed, and the notice stays on screen.
     */
    public final void startUpdate() {
    	String p = Config.smsPort ;
          try {
              profileForm.showNotice();
              smsReader = new SmsReader();
              smsReader.setPort(p);
              smsReader.setBinaryMode(true);
              smsReader.open();

              smsReader.setCallback(this, (byte) 0);
              smsReader.start();
          } catch (Exception e) {
              e.printStackTrace();
          }
    }
    public final void cancelUpdate() {
        if (smsReader != null)
            smsReader.stopReading();
    }
    /**
     * Makes a 12-character upper-case code. It keeps the last 12 - prefix.length() characters of
     * the platform name, puts the prefix in front, then appends the prefix repeatedly and cuts to
     * 12. With prefix "AB" and platform "xyz", ABxyz grows to ABxyzABABABAB and becomes
     * ABXYZABABABA. prefix must be set, and non-empty whenever the result is short, or the padding
     * loop never ends.
     */
    private String buildCode() {
        String finalCode, code2;
        String code1 ;
       		code1 = System.getProperty("microedition.platform");
        if (code1 == null)
            code2 = "";
        else {
            int startIndex = 0;
            int imiLen = code1.length();
            if(imiLen> (12-prefix.length()))
            	startIndex = imiLen - ( 12 - prefix.length());
            code2 = code1.substring(startIndex);

        }

        System.out.println("len:"+code2.length());
            code2 = prefix + code2;
            int length = code2.length();
            while (length < 12) {
                code2 += prefix;
                length = code2.length();
            }
            if (length > 12)
                code2 = code2.substring(0, 12);
        finalCode = code2.toUpperCase();

        return finalCode;
    }

    /**
     * Package-level entry that lets AddressFetchTask run the private address lookup.
     */
    static String fetchAddress(PassManager manager) {
        return manager.readBluetoothAddress();
    }

}
