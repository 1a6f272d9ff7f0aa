/*
 * Shared constants: primary, backup and sandbox REST base URLs, plus the location request settings
 * used by GPSTrackerCore, a 30000 ms minimum interval and a 50 m minimum distance.
 */
package com.torleza.sprintr.sprinternet;

public class Globals {

  protected static final String restUrl = "https://api.example/rest/v1/";
  protected static final String restUrlBackup = "https://backup-api.example/rest/v1/";
  protected static final String restUrlDev = "https://sandbox-api.example/rest/v1/";
  protected static final String restUrlBackupDev = "https://backup-sandbox-api.example/rest/v1/";

  protected static final int LOCATION_INTERVAL = 30000;
  protected static final int LOCATION_DISTANCE = 50;
}
