package cat.xoriguer.esport;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Connector d'actualitzacions registrat al costat de XoriguerEsport. */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {
}
