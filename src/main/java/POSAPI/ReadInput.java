/*
 * Background thread that does one blocking read from its owner's input stream into a 1024-byte
 * buffer, then exposes the byte count and a done flag, with the owner's ThreadFlg true during the
 * read.
 */
package POSAPI;

import android.util.Log;

import java.io.IOException;

public class ReadInput extends Thread{
    final POSNetAPI owner;
    private boolean isread = false;
    private byte[] temp = new byte[1024];
    public byte[] gettemp(){

        return this.temp;
    }
    private int len;
    public int getlen(){
        return this.len;
    }
    public boolean isread(){
        return this.isread;
    }

    private ReadInput(POSNetAPI owner){
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        super.run();
        try {
            owner.ThreadFlg = true;
            this.len = owner.mInputStream.read(temp);
        }catch (IOException e){

            // -1 marks a failed read, the same value read returns at end of stream.
            this.len = -1;
            Log.e("SNBC_WIFI_POS_SDK_API","error in read method");
            e.printStackTrace();
        }
        this.isread = true;
        owner.ThreadFlg = false;
    }


}
