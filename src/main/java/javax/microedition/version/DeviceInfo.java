/*
 * Answers device queries with fixed strings, opens URLs through an ACTION_VIEW intent and exits
 * the process.
 */
package javax.microedition.version;

import android.content.Intent;
import android.net.Uri;

import javax.microedition.lcdui.Display;

public class DeviceInfo{
	public void prepare(){}
	public String getInfo(String key){
		// Any key other than "Term" gets the same fixed string, and a null key throws
		// NullPointerException.
		if(key.equals("Term"))return "HTC";
		else return "2.0.0";
	}		
	public void setEnabled(boolean enabled){}
	public void release(){}
	public void setName(String name){}
	/** Opens a web address in the phone's browser. */
	public void openUrl(String url){
		Display.current.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	public void exitApp(){
		System.exit(0);
	}
}
