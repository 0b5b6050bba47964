package com.valvoto.Antitheft;

import android.appwidget.AppWidgetProvider;

/**
 * The home-screen widget: a charger and a headset icon, green at first (its layout), orange while
 * ChargeService or HeadsetService detects, through MyWidgetUpdater.
 */
public class SecurityWidget extends AppWidgetProvider {
}
