/*
 * Extends the framework's solution resolver so that solutions come from two sources: enabled local
 * applications in the application registry, and the files the base resolver finds on disk. Names
 * already registered are removed from the disk listing. Packages other than .app are unzipped and
 * decrypted with a key built from the fields in their Application.xml, then handed to the base
 * directory resolver. Packages ending in .app go straight to the base class.
 */
package dravedor.os.core.impl;

import com.calvito.Application;
import com.calvito.core.ApplicationRegistry;
import com.calvito.tools.util.AESUtils;
import com.calvito.util.ZipUtils;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolverImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ApplicationResolverImpl extends SolutionResolverImpl
{
	@Override
	public boolean haveSolutions(File solutionRootDir)
	{
		// The base check runs first. The registry is consulted only when that check finds nothing
		// and the directory is the configured solutions root, compared ignoring case. Any other
		// directory without base solutions yields false.
		if (super.haveSolutions(solutionRootDir)) {
			return true;
		}
		else if (solutionRootDir.getPath().compareToIgnoreCase(
				ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot().getPath()) == 0) {
			ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
			List<Application> applications = applicationRegistry.loadApplications();
			return !applications.isEmpty();
		}
		else {
			return false;
		}
	}

	@Override
	protected List<File> findSolutionFiles(File solutionsDir)
	{
		List<File> solutionFiles = new ArrayList<File>();
		ApplicationRegistry applicationRegistry = ObjectContainer.getInstance(ApplicationRegistry.class);
		List<Application> applications = applicationRegistry.loadApplications();
		for (Application application : applications) {
			// Only local, enabled registry entries are taken. The package path must exist and pass
			// isSolutionFile, so an entry whose package is missing is skipped instead of failing.
			if (application.getType() == Application.Type.Local && application.getStatus() == Application.State.Enable) {
				File applicationFile = ObjectContainer.getInstance(ApplicationRegistry.class).getLocalAppPackagePath(application.getId());
				if (applicationFile != null && applicationFile.exists() && this.isSolutionFile(applicationFile)) {
					solutionFiles.add(applicationFile);
				}
			}
		}
		// Solutions already known to the registry are skipped here
		super.findSolutionFiles(solutionsDir).forEach(file -> {
			// Directories are matched by their own name and .app files by their name without the
			// suffix, so sales.app checks sales. Base entries that are neither are not added.
			if (file.isDirectory()) {
				String solutionName = file.getName();
				if (!applicationRegistry.isRegistered(solutionName)) {
					solutionFiles.add(file);
				}
			}
			else if (file.getName().endsWith(".app")) {
				String solutionName = file.getName().substring(0,
						file.getName().length() - ".app".length());
				if (!applicationRegistry.isRegistered(solutionName)) {
					solutionFiles.add(file);
				}
			}
		});
		return solutionFiles;
	}

	@Override
	public boolean isSolutionFile(File file)
	{
		// Missing paths and directories give false. A .gpk file is accepted on its extension
		// alone, and other files follow the base rule.
		if (file.exists() && file.isFile()) {
			if (file.getName().endsWith(".gpk")) {
				return true;
			}
			else {
				return super.isSolutionFile(file);
			}
		}
		return false;
	}

	@Override
	protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException
	{
		File solutionFile = new File(solutionPath);
		// .app files skip the decryption below and use the base resolver unchanged.
		if (solutionFile.getName().endsWith(".app")) {
			return super.resolveSolutionPackage(solutionPath);
		}
		// A fresh random directory on each call keeps repeated resolutions from sharing extracted
		// files, and the finally block removes it.
		File solutionTempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		solutionTempDir.mkdirs();
		try {
			ZipUtils.unZipFiles(new File(solutionPath), solutionTempDir);
			Element element = DocumentHelper.parseText(FileUtils.readFileToString(new File(solutionTempDir,
					"Application.xml"), "UTF-8")).getRootElement();
			// The id, name and version feed both the inner file name and the decryption key, so
			// all three must match the values the package was built with.
			String applicationId = element.elementText("id");
			String applicationName = element.elementText("name");
			String applicationVersion = element.elementText("version");
			// 应用编号用作文件名，不允许带路径
			if (!new File(solutionTempDir, String.valueOf(applicationId)).getCanonicalFile().getParentFile().equals(solutionTempDir.getCanonicalFile())) {
				throw new ERPException(String.format("无效的应用编号：%s", applicationId));
			}
			// The package key is derived from the application's id, name and version
			String secretKey = DigestUtils.sha256Hex(DigestUtils.md5Hex(applicationId + "&" + applicationName + "&"
					+ applicationVersion));
			File solutionPackageFile = new File(solutionTempDir, applicationId + ".app");
			// The decrypted bytes overwrite <id>.app in place. That archive is then unzipped into
			// a second random directory, which resolveSolutionDir reads.
			byte[] solutionData = AESUtils.decrypt(FileUtils.readFileToByteArray(solutionPackageFile), secretKey);
			FileUtils.writeByteArrayToFile(solutionPackageFile, solutionData, false);
			File solutionUnpackDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
			ZipUtils.unZipFiles(solutionPackageFile, solutionUnpackDir);
			SolutionDefinition solutionDefinition = this.resolveSolutionDir(solutionUnpackDir);
			// webpage.zip is optional and uses the same key. Its apps/<id> target is cleared first
			// so files from an earlier install are removed, then the archive is extracted with the
			// page/ prefix argument.
			File webpageFile = new File(solutionTempDir, "webpage.zip");
			if (webpageFile.exists()) {
				byte[] webpageData = AESUtils.decrypt(FileUtils.readFileToByteArray(webpageFile), secretKey);
				FileUtils.writeByteArrayToFile(webpageFile, webpageData, false);
				File webpageTargetDir = new File(FrameworkEnvironment.getDravedorDir(),
						"Project/Client/DravedorERP/apps/" + applicationId);
				try {
					if (webpageTargetDir.exists()) {
						FileUtils.deleteDirectory(webpageTargetDir);
					}
				}
				catch (Exception e) {
				}
				webpageTargetDir.mkdirs();
				ZipUtils.unZipFiles(webpageFile, "page/", webpageTargetDir);
			}
			return solutionDefinition;
		}
		catch (IOException | DocumentException e) {
			throw new ERPException(String.format("解析%s方案时出现错误", solutionPath), e);
		}
		finally {
			try {
				FileUtils.deleteDirectory(solutionTempDir);
			}
			catch (IOException e) {
			}
		}
	}
}
