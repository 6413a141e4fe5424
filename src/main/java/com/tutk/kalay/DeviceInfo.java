/*
 * Mutable holder for one camera's stored settings and runtime state, filled field by field by its
 * constructor.
 */
package com.tutk.kalay;

import android.graphics.Bitmap;

public class DeviceInfo {
	public long DBID;
	public String UUID, NickName, UID, View_Account, View_Password, Status;
	/**
	 * The constructor does not set connect_count or the four booleans, so they start at 0 and
	 * false.
	 */
	public int EventNotification, ChannelIndex, AudioFormat, Type, DebugMode, NotificationMode, connect_count;
	public Bitmap Snapshot;
	public boolean Online, ChangePassword, ShowTipsForFormatSDCard, isGetSnapshot;

	/**
	 * Arguments are stored as given, with no copying or null checks; the snapshot bitmap object is
	 * shared with the caller.
	 */
	public DeviceInfo(long DBID, String UUID, String NickName, String UID, String View_Account, String View_Password, String Status,
			int EventNotification, int ChannelIndex, Bitmap snapshot, int AudioFormat, int Type, int DebugMode, int NotificationMode) {
		this.DBID = DBID;
		this.UUID = UUID;
		this.NickName = NickName;
		this.UID = UID;
		this.View_Account = View_Account;
		this.View_Password = View_Password;
		this.Status = Status;
		this.EventNotification = EventNotification;
		this.ChannelIndex = ChannelIndex;
		this.Snapshot = snapshot;
		this.AudioFormat = AudioFormat;
		this.Type = Type;
		this.DebugMode = DebugMode;
		this.NotificationMode = NotificationMode;
	}
}
