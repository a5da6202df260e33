// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.data;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

/** The data areas: one per WEB-INF/config/dataArea/dataArea.&lt;name&gt;.xml of the webapp. */
public class DataAreaManager {
	private static final Logger log = Logger.getLogger(DataAreaManager.class);
	private Map<String, DataArea> dataAreas;

	public synchronized Collection<DataArea> getDataAreas() {
		if (dataAreas == null) {
			dataAreas = new LinkedHashMap<>();
			File[] files = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(),
					"WEB-INF/config/dataArea").listFiles((dir, name) -> name.matches("dataArea\\..+\\.xml"));
			for (File file : files == null ? new File[0] : files) {
				DataArea dataArea = new DataArea(file);
				dataAreas.put(dataArea.getName(), dataArea);
			}
		}
		return dataAreas.values();
	}

	public DataArea getDataArea(String name) {
		getDataAreas();
		DataArea dataArea = dataAreas.get(name);
		if (dataArea == null)
			throw new ERPException(String.format("账套【%s】不存在", name));
		return dataArea;
	}

	/** At start: the platform's sys tables in every data area that lacks them. */
	public void install() {
		for (DataArea dataArea : getDataAreas()) {
			try {
				dataArea.install();
			} catch (ERPException e) {
				log.error(String.format("账套【%s】数据库初始化失败", dataArea.getName()), e);
			}
		}
	}

	public synchronized void close() {
		if (dataAreas != null)
			dataAreas.values().forEach(DataArea::close);
	}
}
