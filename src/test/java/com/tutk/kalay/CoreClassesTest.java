/*
 * Checks the device table through DatabaseManager's add, update and remove calls by reading raw
 * rows in insertion order. It also checks that each custom dialog sends its button clicks to its
 * registered listener. The second test collects every callback in one list and compares it to a
 * single expected string, so the order of clicks matters.
 */
package com.tutk.kalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The device table as InitCamActivity reads it, and the dialogs' listener calls. */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
	/**
	 * Column order is fixed: the asserts read by index, for example 1 nickname, 2 UID, 6 view_pwd,
	 * 8 camera_channel, 9 snapshot, 11 audioformat.
	 */
	static final String[] PROJECTION = { "_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc", "view_pwd",
			"event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat", "dev_type", "debug_mode",
			"notification_mode" };
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> calls = new ArrayList<>();

	private Cursor rows() {
		SQLiteDatabase db = new DatabaseManager(context).getReadableDatabase();
		// The order clause carries the limit, so rows come back in _id order, at most 10.
		return db.query("device", PROJECTION, null, null, null, null, "_id LIMIT 10");
	}

	@Test
	public void deviceRowsAddReadUpdateRemove() {
		DatabaseManager db = new DatabaseManager(context);
		// The returned row id is used later to update this row by its database id.
		long id = db.addDevice("Door", "SIMDOOR0000000000002", "", "", "admin", "a12345678", 3, 0, 1);
		db.addDevice("Yard", "SIMIPCAM000000000001", "", "", "admin", "a12345678", 3, 0, 0);
		Cursor c = rows();
		assertTrue(c.moveToNext());
		assertEquals(id, c.getLong(0));
		assertEquals("Door", c.getString(1));
		assertEquals("SIMDOOR0000000000002", c.getString(2));
		assertEquals("admin", c.getString(5));
		assertEquals("a12345678", c.getString(6));
		assertEquals(3, c.getInt(7));
		// A device added without a snapshot has no decodable bitmap, so null is expected.
		assertEquals(null, DatabaseManager.getBitmapFromByteArray(c.getBlob(9)));
		assertEquals(0, c.getInt(11));
		assertEquals(1, c.getInt(12));
		assertEquals(0, c.getInt(13));
		assertEquals(1, c.getInt(14));
		c.close();

		// Updates by database id; the channel becomes 2, as column 8 checks below.
		db.updateDeviceInfoByDBID(id, "SIMDOOR0000000000002", "Front door", "", "", "admin", "new1pass", 3, 2);
		db.updateDeviceAudioFormat("SIMDOOR0000000000002", 138);
		db.updateDeviceModeByDBID(id, "SIMDOOR0000000000002", 1, 0);
		// This update addresses the second row by UID only; the first row's password stays as set
		// above.
		db.updateDeviceLocalPW("SIMIPCAM000000000001", "other2pw");
		c = rows();
		c.moveToNext();
		assertEquals("Front door", c.getString(1));
		assertEquals("new1pass", c.getString(6));
		assertEquals(2, c.getInt(8));
		assertEquals(138, c.getInt(11));
		assertEquals(1, c.getInt(13));
		assertEquals(0, c.getInt(14));
		c.moveToNext();
		assertEquals("other2pw", c.getString(6));
		c.close();

		// Removal by UID leaves just the other device, which the count of 1 proves.
		db.removeDeviceByUID("SIMDOOR0000000000002");
		c = rows();
		assertEquals(1, c.getCount());
		c.moveToNext();
		assertEquals("SIMIPCAM000000000001", c.getString(2));
		c.close();
	}

	@Test
	public void dialogsCallTheirListeners() {
		// The listener is registered statically, so every OK dialog built afterwards reports to
		// it.
		Custom_OkPW_Dialog.registDialogListener(new Custom_OkPW_Dialog.DialogListener() {
			public void clickyes(int type) { calls.add("yes" + type); }
		});
		Custom_OkPW_Dialog typed = new Custom_OkPW_Dialog(context, "m", "OK", 1);
		typed.show();
		typed.findViewById(R.id.btnSingle).performClick();
		// A dialog built without a type reports -10, which appears in the expected list as
		// "yes-10".
		new Custom_OkPW_Dialog(context, "m", "OK").findViewById(R.id.btnSingle).performClick();
		// Clicking the single button dismisses the shown dialog.
		assertFalse(typed.isShowing());

		Custom_OkCancle_Dialog.SetDialogListener(new Custom_OkCancle_Dialog.OkCancelDialogListener() {
			public void ok() { calls.add("ok"); }
			public void cancel() { calls.add("cancel"); }
		});
		// The expected list shows btnLeft calling ok() and btnRight calling cancel().
		new Custom_OkCancle_Dialog(context, "m").findViewById(R.id.btnLeft).performClick();
		new Custom_OkCancle_Dialog(context, "m", "Yes", "No").findViewById(R.id.btnRight).performClick();

		Custom_Dialog_Edit edit = new Custom_Dialog_Edit(context, "m", "No", "Yes", false);
		edit.setOn_button_click_Listener(new Custom_Dialog_Edit.On_button_click_listener() {
			public void right_click() { calls.add("right"); }
			public void left_click() { calls.add("left"); }
		});
		edit.findViewById(R.id.btnRight).performClick();
		edit.findViewById(R.id.btnLeft).performClick();

		Custom_Ok_Dialog ok = new Custom_Ok_Dialog(context, "m", "OK");
		ok.show();
		ok.findViewById(R.id.btnSingle).performClick();
		assertFalse(ok.isShowing());
		// One string fixes both which callbacks ran and their order; Custom_Ok_Dialog adds nothing
		// to the list.
		assertEquals("[yes1, yes-10, ok, cancel, right, left]", calls.toString());
	}
}
