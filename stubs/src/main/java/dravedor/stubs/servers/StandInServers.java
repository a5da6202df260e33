// Stand-in process for the servers outside the program that a full run reaches at their own addresses: the OS form
// app on the port derived from the master domain's port (its first two digits, then 000), the bus service (registered
// in Nacos) and the data-set design app on the master domain's port + 7.
package dravedor.stubs.servers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

public class StandInServers {

	/** Arguments: the master domain's HTTP port, the Nacos server address and, optionally, a JSON file of forms and data sets. */
	public static void main(String[] args) throws Exception {
		String masterDomainPort = args[0];
		FormApp formApp = new FormApp().start(Integer.parseInt(masterDomainPort.substring(0, 2) + "000"));
		DataSetApps dataSetApps = new DataSetApps().start(args[1], Integer.parseInt(masterDomainPort) + 7);
		if (args.length > 2) {
			JSONObject content = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
			for (JSONObject form : content.getJSONArray("forms").toJavaList(JSONObject.class))
				formApp.putForm(form.getString("id"), new FormApp.Form(form.getString("formName"),
						form.getObject("head", new TypeReference<Map<String, String>>() {}),
						form.getObject("detail", new TypeReference<Map<String, String>>() {}), form.getString("xlg")));
			for (JSONObject dataSet : content.getJSONArray("dataSets").toJavaList(JSONObject.class))
				dataSetApps.putDataSet(new DataSetApps.DataSet(dataSet.getString("name"), dataSet.getString("domain"),
						dataSet.getJSONObject("queryTable"), dataSet.getObject("rows", new TypeReference<List<Map<String, Object>>>() {})));
		}
	}
}
