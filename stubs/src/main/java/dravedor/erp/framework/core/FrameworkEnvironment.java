// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {

	/** The Dravedor home: the webapp folder's third parent (as TomcatListener computes it). */
	public static File getDravedorDir() {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir().getParentFile().getParentFile()
				.getParentFile();
	}

	/** The stand-in never runs in debug mode: debug would skip the licence and signature checks. */
	public static boolean isDebug() {
		return false;
	}
}
