/*
 * Starts MainActivity through Web and fetches index.html from the bridge's local server. It checks
 * that the three plug-ins are registered and that the page holds the base-interface text. It also
 * checks that AvisosCore.primerPlano is true after setup and false once the controller pauses the
 * activity.
 */
package com.sellevia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity brings up the bridge with the base interface and the three plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startsWithBaseInterfaceAndPlugins() throws Exception {
    Web web = Web.start();
    String page = web.get("/index.html");
    // The regex keeps only the text inside the title tag; a page without a title prints whole.
    System.out.println("Bridge serves " + web.bridge.getLocalUrl() + " from "
        + web.bridge.getServerBasePath() + ": " + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
    for (String plugin : new String[] {"SelleviaNative", "Avisos", "Discord"}) {
      assertNotNull(plugin, web.bridge.getPlugin(plugin));
      System.out.println("Plug-in loaded: " + plugin);
    }
    assertTrue(page.contains("Interfaz de base"));
    assertTrue(AvisosCore.primerPlano);
    web.controller.pause();
    assertFalse(AvisosCore.primerPlano);
  }
}
