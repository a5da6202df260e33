// Stand-in for the Dravedor ERP platform (not served by any registry): only the members this project calls.
package dravedor.erp.framework.scheduling;

import java.util.Map;

public interface ScheduleJobHandler {
	void execute(Map<String, String> params);
}
