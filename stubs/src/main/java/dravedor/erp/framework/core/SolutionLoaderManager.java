// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core;

public interface SolutionLoaderManager {
	void loadSolutions();

	void loadSolution(String solutionName);

	void unloadSolution(String solutionName);
}
