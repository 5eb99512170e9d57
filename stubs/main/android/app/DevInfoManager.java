// Stand-in for a set-top box's device-information service ("devinfo_data"): values such as STB.UserID,
// read from the JVM's system properties; null when unknown.
package android.app;

public class DevInfoManager {

	public String getValue(String name) {
		return System.getProperty(name);
	}
}
