package javax.microedition.version;

public class DeviceInfo{
	public void prepare(){}
	public String getInfo(String s){
		// Only the key "Term" is special; every other key yields "2.0.0".
		if(s.equals("Term"))return "HTC";
		else return "2.0.0";
	}		
	public void setEnabled(boolean b){}
	public void release(){}
	public void setName(String s){}
	public void exitApp(){
		System.exit(0);
	}
}
