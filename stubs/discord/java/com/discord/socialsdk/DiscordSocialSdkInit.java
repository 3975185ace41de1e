package com.discord.socialsdk;

import android.app.Activity;

/**
 * Stand-in for the Java entry point of Discord's Social SDK (stubs/discord), which no registry
 * here serves: written from DiscordPlugin's calls. It keeps the activity the SDK runs in.
 */
public final class DiscordSocialSdkInit {

  private static volatile Activity engineActivity;

  private DiscordSocialSdkInit() {}

  public static void setEngineActivity(Activity activity) {
    engineActivity = activity;
  }
}
