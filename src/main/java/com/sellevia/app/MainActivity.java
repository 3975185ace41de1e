package com.sellevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** La actividad de la app: el puente de Capacitor con los tres plugins propios. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge and loads them.
        registerPlugin(SelleviaNativePlugin.class);
        registerPlugin(AvisosPlugin.class);
        registerPlugin(DiscordPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AvisosCore.primerPlano = true;
    }

    @Override
    public void onPause() {
        AvisosCore.primerPlano = false;
        super.onPause();
    }
}
