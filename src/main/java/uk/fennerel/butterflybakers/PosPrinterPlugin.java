package uk.fennerel.butterflybakers;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The receipt-printer bridge. MainActivity registers it so the web page can reach it by name;
 * it has no methods yet.
 */
@CapacitorPlugin(name = "PosPrinter")
public class PosPrinterPlugin extends Plugin {}
