/*
 * Supplies fixed release metadata by overriding each ReleaseInfo getter to return a private static
 * value set when the class loads. The main entry point passes this class to JReleaseInfoViewer and
 * picks a text or regular display from the first argument.
 */
package norvodex;

import com.spirit.releaseinfo.ReleaseInfo;

import java.util.Date;

public class AppReleaseInfo extends ReleaseInfo {

	/**
	 * The build date is kept as a count of milliseconds since the epoch and wrapped in a Date
	 * once, at class load.
	 */
	private static Date buildDate = new Date(1469397081308L);
	@Override
	public Date getBuildDate() {
		return buildDate;
	}

	private static String project = "NorvoDex";
	@Override
	public String getProject() {
		return project;
	}

	private static String buildTimeStamp = "20160724-2351";
	@Override
	public String getBuildTimeStamp() {
		return buildTimeStamp;
	}

	private static String copyright = "Example Vendor Ltd.";
	@Override
	public String getCopyright() {
		return copyright;
	}

	private static String mail = "office@vendor.example";
	@Override
	public String getMail() {
		return mail;
	}

	private static String version = "TS-3.2.0";
	@Override
	public String getVersion() {
		return version;
	}

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision() {
		return buildRevision;
	}

	private static String company = "Example Vendor Ltd.";
	@Override
	public String getCompany() {
		return company;
	}

	private static String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() {
		return buildHost;
	}

	private static String buildNumber = "99";
	@Override
	public String getBuildNumber() {
		return buildNumber;
	}

	private static String home = "http://www.vendor.example";
	@Override
	public String getHome() {
		return home;
	}



	/**
	 *  Shows the release info; with "-t" as first argument it is shown as text.
	 */
	public static void main(String[] args) throws Exception
	{
		// The length check runs first so an empty argument array never reaches args[0]; for
		// example {"-t"} shows text, while {"-x"} or no arguments show the info view.
		if (args.length != 0 && args[0].equals("-t")) {
			// The viewer gets the class object, not an instance, in both branches.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else {
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
