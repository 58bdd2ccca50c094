/*
 * Checks the help menu against the test server. Help item 1 runs the update check and must first
 * report the app as current, then, with appVersion lowered, report a newer version. Item 5 opens
 * the problem report; after two cancels, a report file must hold both the entered name and a line
 * logged just before.
 */
package unnamed;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HelpTest {

	@Test
	public void updateCheckAndProblemReportReachTheStandIn() throws Exception {
		final MapController controller = AppHarness.start();
		// The start-up check has been handled once the network thread moves on to the map versions.
		AppHarness.waitForRequest("mv.txt", 10000);
		// The stand-in's latest version is the JAD's: the app is current.
		controller.showHelpItem(1);
		waitForStatus(controller, Localization.getMessage("HAVELATEST"));
		// An older app is offered the update.
		MapApp.appVersion = "0.9.0";
		// Only appVersion differs between this run and the first one.
		controller.showHelpItem(1);
		waitForStatus(controller, Localization.getMessage("NEW_VER_AVAIL"));

		// This line is looked for in the report file below, so the report must carry the log.
		Logger.log("help test entry");
		controller.showHelpItem(5);
		Form form = (Form) AppHarness.waitForScreen(Localization.getMessage("REPORT_PROB"));
		((TextField) form.get(1)).setString("Tester");
		controller.commandAction(Commands.cancelCommand, form);
		controller.commandAction(Commands.cancelCommand, AppHarness.waitForScreen(Localization.getMessage("PROB_DESC")));
		AppHarness.waitForRequest("report.php", 10000);
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() throws Exception {
				File[] reports = new File("target/standin/reports").listFiles();
				// listFiles returns null until the reports directory exists, so the null check
				// keeps the wait polling instead of failing.
				for (int i = 0; reports != null && i < reports.length; i++) {
					String text = new String(java.nio.file.Files.readAllBytes(reports[i].toPath()), "UTF-8");
					if (text.indexOf("name: Tester") >= 0 && text.indexOf("help test entry") >= 0) {
						return true;
					}
				}
				return false;
			}
		}, 10000);
	}

	/**
	 * Polls for up to 10 seconds for a Form whose item 0 contains the text; an item 0 that is not
	 * a StringItem makes the cast throw and ends the test.
	 */
	private static void waitForStatus(final MapController controller, final String text) throws Exception {
		AppHarness.waitFor(new AppHarness.Condition() {
			public boolean holds() {
				Displayable d = AppHarness.current();
				return d instanceof Form && ((Form) d).size() > 0 && ((StringItem) ((Form) d).get(0)).getText().indexOf(text) >= 0;
			}
		}, 10000);
	}
}
