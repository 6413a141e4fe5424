// Stand-in for the native dewarp library's lens profile: the centre, radius and angles of the fisheye circle.
package com.tutk.module.kidewarp;

public class CamProfile {
	public float VisualAngle, CutOff, RSPH;
	public int Radius, X0, Y0;
}
