/*
 * Builds a data set with one general table holding a column of each type, two rows and an empty
 * partition table. It converts the set with DataSetUtils.transform2xlg and checks the resulting
 * JSON array of sheets: one sheet per table, in table order, each named after its table. The first
 * data row checks each type's value, its display text or its format, and the second row checks an
 * empty date.
 */
package dravedor.os.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.GeneralDataRow;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.gotmodel.util.SysDateHelper;

/** Data sets as XLG sheet JSON. */
public class DataSetUtilsTest {

	@Test
	public void aTableOfEveryColumnTypeBecomesASheet() {
		DataSet dataSet = new DataSet();
		GeneralDataTable table = dataSet.createSimpleDateTable("Student");
		table.createStringDataColumn("A", "姓名", 20);
		// Column B is index 1, so hiding it shows up in colhidden under key "1" with value 0.
		table.createLongDataColumn("B", "年龄").setVisible(false);
		table.createDecimalDataColumn("C", "金额", 2);
		table.createBooleanDataColumn("D", "在校");
		table.createDateDataColumn("E", "入学");
		table.createTimeDataColumn("F", "时间");
		table.createDateTimeDataColumn("G", "更新");
		// A LinkedHashMap keeps the enum options in insertion order, which the "男,女" validation
		// list follows.
		Map<String, Integer> sexes = new LinkedHashMap<>();
		sexes.put("男", 0);
		sexes.put("女", 1);
		table.createEnumDataColumn("H", "性别", sexes);
		GeneralDataRow row = table.createDataRow();
		row.setCellValue("A", "张三");
		row.setCellValue("B", 20);
		row.setCellValue("C", new BigDecimal("12.50"));
		row.setCellValue("D", true);
		row.setCellValue("E", Date.valueOf("2024-01-01"));
		row.setCellValue("F", Time.valueOf("08:30:00"));
		row.setCellValue("G", Timestamp.valueOf("2024-01-01 08:30:00"));
		// The enum cell stores the value 1 and is shown as its key "女".
		row.setCellValue("H", 1);
		GeneralDataRow empty = table.createDataRow();
		// The second row sets only a null date, so its date cell comes out as null at index 4.
		empty.setCellValue("E", SysDateHelper.dateNull());
		dataSet.getDataTables().add(new PartitionDataTable("Partition"));

		JSONArray sheets = JSON.parseArray(DataSetUtils.transform2xlg(dataSet));
		JSONObject sheet = sheets.getJSONObject(0);
		assertEquals("Student", sheet.getString("name"));
		// A string column declared with length 20 gets width 160.
		assertEquals(160, sheet.getJSONObject("config").getJSONObject("columnlen").getIntValue("0"));
		assertEquals(Map.of("1", 0), sheet.getJSONObject("config").getJSONObject("colhidden").getInnerMap());
		assertEquals("男,女", sheet.getJSONObject("dataVerification").getJSONObject("1_7").getString("value1"));
		// Data row 0 holds the column captions; table rows follow from row 1.
		JSONArray header = sheet.getJSONArray("data").getJSONArray(0);
		assertEquals("性别", header.getJSONObject(7).getString("v"));
		JSONArray cells = sheet.getJSONArray("data").getJSONArray(1);
		assertEquals("张三", cells.getJSONObject(0).getString("v"));
		assertEquals(20, cells.getJSONObject(1).getIntValue("v"));
		// A decimal column of scale 2 gets the format "0.00".
		assertEquals("0.00", cells.getJSONObject(2).getJSONObject("ct").getString("fa"));
		assertEquals("true", cells.getJSONObject(3).getString("m"));
		// a sheet's date serial counts days from 1899-12-30: 2024-01-01 is 45292
		assertEquals(45292, cells.getJSONObject(4).getIntValue("v"));
		// "v" holds the date serial and "m" holds the display text.
		assertEquals("2024-01-01", cells.getJSONObject(4).getString("m"));
		assertEquals("08:30:00", cells.getJSONObject(5).getString("m"));
		assertEquals("2024-01-01 08:30:00", cells.getJSONObject(6).getString("m"));
		assertEquals("女", cells.getJSONObject(7).getString("v"));
		assertTrue(sheet.getJSONArray("data").getJSONArray(2).get(4) == null);

		JSONObject partition = sheets.getJSONObject(1);
		assertEquals("Partition", partition.getString("name"));
		// The partition table still becomes a sheet, but with an empty config.
		assertTrue(partition.getJSONObject("config").isEmpty());
	}
}
