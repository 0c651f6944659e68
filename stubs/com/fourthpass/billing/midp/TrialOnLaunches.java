// Stand-in for a billing service's trial check, which no registry serves. It counts launches in
// a record store of its own and allows a fixed number of them; there is no purchase, so it always
// answers unpaid.
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Counts launches in its own record store named trial; past ten, it shows a notice Form and
 * reports expiry.
 */
public class TrialOnLaunches {
	private static final int ALLOWED_LAUNCHES = 10;
	private static boolean checked = false;

	/**
	 * Counts this launch; true, with a notice on the display, once the allowance is used up.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		int launches = ALLOWED_LAUNCHES + 1;
		try {
			RecordStore rms = RecordStore.openRecordStore("trial", true);
			if (rms.getNumRecords() == 0) {
				rms.addRecord(new byte[] { 0 }, 0, 1);
			}
			int id = rms.getNextRecordID() - 1;
			launches = rms.getRecord(id)[0] + 1;
			if (launches <= ALLOWED_LAUNCHES) {
				rms.setRecord(id, new byte[] { (byte) launches }, 0, 1);
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (launches <= ALLOWED_LAUNCHES) {
			return false;
		}
		Form notice = new Form("Trial");
		notice.append("The trial has ended.");
		Display.getDisplay(midlet).setCurrent(notice);
		return true;
	}

	public static void setIsCheckedExpiration() {
		checked = true;
	}
}
