// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.gotmodel.core.GOTHelper;

/**
 * A solution is a folder, or a .app zip of one, holding model/&lt;name&gt;.got (a GOT document) and binary/*.jar.
 */
public class SolutionResolverImpl implements SolutionResolver {

	@Override
	public boolean haveSolutions(File solutionRootDir) {
		return !findSolutionFiles(solutionRootDir).isEmpty();
	}

	protected List<File> findSolutionFiles(File solutionsDir) {
		List<File> solutionFiles = new ArrayList<>();
		File[] files = solutionsDir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (isSolutionFile(file) || isSolutionDir(file))
				solutionFiles.add(file);
		}
		return solutionFiles;
	}

	@Override
	public boolean isSolutionFile(File file) {
		return file.isFile() && file.getName().endsWith(".app");
	}

	@Override
	public boolean isSolutionDir(File file) {
		File[] models = new File(file, "model").listFiles((dir, name) -> name.endsWith(".got"));
		return file.isDirectory() && models != null && models.length == 1;
	}

	@Override
	public SolutionDefinition resolveSolution(File solutionFile) throws IOException {
		return solutionFile.isDirectory() ? resolveSolutionDir(solutionFile) : resolveSolutionPackage(solutionFile.getPath());
	}

	protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException {
		return resolveSolutionDir(ZipUtil.unZipToTempDir(new File(solutionPath)));
	}

	protected SolutionDefinition resolveSolutionDir(File solutionDir) {
		if (!isSolutionDir(solutionDir))
			throw new ERPException(String.format("方案结构错误，缺少模型文件：%s", solutionDir));
		File model = new File(solutionDir, "model").listFiles((dir, name) -> name.endsWith(".got"))[0];
		File[] jars = new File(solutionDir, "binary").listFiles((dir, name) -> name.endsWith(".jar"));
		return new SolutionDefinition(model.getName().substring(0, model.getName().length() - ".got".length()),
				GOTHelper.getEntityDocuments(model),
				jars == null ? new ArrayList<>() : Arrays.asList(jars));
	}
}
