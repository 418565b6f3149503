package com.taldedex.digitizer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.taldedex.digitizer";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 202610184;
  public static final String VERSION_NAME = "2026.10.18.4";
  public static final int BUILD_NUMBER = 4;
  public static final String GIT_SHA = "e9f29d2";

  public static final String SUPABASE_URL = "https://YOUR_PROJECT_REF.supabase.co";
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";

  // Cloud relay endpoint for scan jobs.
  public static final String CLOUD_RELAY_URL =
      "https://relay.example/api/jobs";

  // Bearer token for the cloud relay.
  public static final String DEFAULT_RELAY_TOKEN = "YOUR_RELAY_TOKEN";

  // Relay endpoint on the Tailscale network.
  public static final String TAILSCALE_PC_URL =
      "http://100.127.83.110:8787/api/jobs";
}
