package ru.privador.dpc;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.privador.dpc";
  public static final String API_URL = "https://api.device-service.example";
  public static final String ADMIN_PKG = "ru.privador.admin";
  public static final String MQTT_URL = "mqtts://mqtt.device-service.example:8883";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.2.3";
  public static final String BUILD_TYPE = "release";
  public static final int JIT_CONFIRM_REBOOT_COUNTDOWN_SEC = 5;
  public static final int JIT_MAX_LOG_LINES = 1000;
  public static final int JIT_PROGRESS_HINT_SEC = 8;
}
