// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;

public interface SolutionResolver {
	boolean haveSolutions(File solutionRootDir);

	boolean isSolutionFile(File file);

	boolean isSolutionDir(File file);

	SolutionDefinition resolveSolution(File solutionFile) throws IOException;
}
