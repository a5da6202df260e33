// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.util.Collection;

public interface SolutionDefinitionManager {
	boolean haveSolutions();

	boolean solutionExists(String solutionName);

	SolutionDefinition getSolution(String solutionName);

	Collection<SolutionDefinition> getSolutions();
}
