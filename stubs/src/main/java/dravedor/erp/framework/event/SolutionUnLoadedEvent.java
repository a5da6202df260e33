// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.event;

import java.util.Collection;

/** Published after a solution is unloaded, with the names of its plug-ins. */
public class SolutionUnLoadedEvent {
	private final String solutionName;
	private final Collection<String> solutionPluginNames;

	public SolutionUnLoadedEvent(String solutionName, Collection<String> solutionPluginNames) {
		this.solutionName = solutionName;
		this.solutionPluginNames = solutionPluginNames;
	}

	public String getSolutinName() {
		return solutionName;
	}

	public Collection<String> getSolutionPluginNames() {
		return solutionPluginNames;
	}
}
