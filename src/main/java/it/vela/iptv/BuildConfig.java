package it.vela.iptv;

public final class BuildConfig {
  // Costanti della build release fireTv.
  public static final String APPLICATION_ID = "it.vela.iptv";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean FIRE_TV_UPDATER = true;
  public static final String FLAVOR = "fireTv";
  public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "0.1.73";
}
