// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded solutions. */
public class SolutionDefinitionManagerImpl implements SolutionDefinitionManager {
	private final Map<String, SolutionDefinition> solutions = new ConcurrentHashMap<>();

	@Override
	public boolean haveSolutions() {
		return !solutions.isEmpty();
	}

	@Override
	public boolean solutionExists(String solutionName) {
		return solutions.containsKey(solutionName);
	}

	@Override
	public SolutionDefinition getSolution(String solutionName) {
		return solutions.get(solutionName);
	}

	@Override
	public Collection<SolutionDefinition> getSolutions() {
		return new ArrayList<>(solutions.values());
	}

	public void putSolution(String solutionName, SolutionDefinition solution) {
		solutions.put(solutionName, solution);
	}

	public SolutionDefinition removeSolution(String solutionName) {
		return solutions.remove(solutionName);
	}
}
