package com.tutk.kalay;

public class SelectDeviceTypeDialog {
}
