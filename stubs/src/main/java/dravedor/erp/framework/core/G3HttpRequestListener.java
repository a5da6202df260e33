// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import javax.servlet.ServletRequestListener;

/** Registered by TomcatListener: the stand-in has nothing to do per request. */
public class G3HttpRequestListener implements ServletRequestListener {
}
