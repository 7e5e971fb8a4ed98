package de.elvevio.android.kickitout;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.elvevio.android.kickitout";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleKioLive";
  public static final int VERSION_CODE = 24143;
  public static final String VERSION_NAME = "2024.14c";
  public static final String FLAVOR_game = "kio";
  public static final String FLAVOR_shop = "google";
  public static final String FLAVOR_server = "live";
}
