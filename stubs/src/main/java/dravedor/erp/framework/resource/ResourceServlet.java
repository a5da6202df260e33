// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves the files under the webapp's resource folder (mapped to /resource/*). */
public class ResourceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File root = new File(getServletContext().getRealPath("/resource")).getCanonicalFile();
		File file = new File(root, request.getPathInfo() == null ? "" : request.getPathInfo()).getCanonicalFile();
		if (!file.isFile() || !file.toPath().startsWith(root.toPath())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String contentType = getServletContext().getMimeType(file.getName());
		response.setContentType(contentType == null ? "application/octet-stream" : contentType);
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
