package ru.drasazo.ordermachine;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.drasazo.ordermachine";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 163;
  public static final String VERSION_NAME = "1.6.9";
  public static final boolean UNDO_DIALOG = true;
}
