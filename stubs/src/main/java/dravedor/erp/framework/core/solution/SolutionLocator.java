// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.io.File;

public interface SolutionLocator {
	File getSolutionsRoot();

	File getSolutionFile(String solutionName);
}
