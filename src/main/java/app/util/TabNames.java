/*
 * Builds the names of the tables to keep across a database upgrade: ten tables every time, plus
 * tables that depend on the old schema version. Each name is read from the table's schema
 * descriptor, and the result is returned as an array.
 */
package app.util;

import app.activation.UserSetting;
import app.comm.DispatchMessage;
import app.comm.GpsStitchData;
import app.forms.CascadeListDraftData;
import app.forms.FormDraft;
import app.forms.FormDraftFields;
import app.forms.MultiMediaMessage;
import app.gps.GpsFix;
import app.job.DeviceJobMetaData;
import app.timecard.TimecardHistory;
import app.trip.TripMetaData;

import com.brasatix.biz.mileage.MileageTrip;

import java.util.Vector;

/**
 * Names of the tables whose rows are carried over when the database is upgraded from an older
 * version: the tables SqlCipherPersistenceProvider's onUpgrade keeps.
 */
public class TabNames {

	public static String[] getNames(int oldVersion) {
		Vector names = new Vector();
		names.addElement(DispatchMessage.descriptor.name);
		names.addElement(UserSetting.DESCRIPTOR.name);
		names.addElement(DeviceJobMetaData.DESCRIPTOR.name);
		names.addElement(MultiMediaMessage.descriptor.name);
		names.addElement(GpsStitchData.descriptor.name);
		names.addElement(TimecardHistory.TABLE.name);
		names.addElement(TripMetaData.schema.name);
		names.addElement(FormDraft.descriptor.name);
		names.addElement(FormDraftFields.descriptor.name);
		names.addElement(CascadeListDraftData.descriptor.name);
		// the GPS table is kept from version 8 on, the trip table (when it held rows) from 10 to 11
		if (oldVersion >= 8) {
			names.addElement(GpsFix.schema.name);
		}
		// Example: oldVersion 7 gives ten names, 9 gives eleven with the GPS table, 10 or 11 give
		// twelve, and 12 or later give eleven again.
		if (oldVersion >= 10 && oldVersion < 12) {
			names.addElement(MileageTrip.tripTable.name);
		}

		String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}
}
