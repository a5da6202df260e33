/*
 * Builds XLG workbooks through XlgFactory and Sheet, then checks them two ways: by parsing the
 * serialized bytes back into an Xlg, and by reading the JSON in those bytes directly, where
 * content holds an array of sheets, each with data and config. Between them the tests cover cell
 * addressing, formulas, borders, row heights, column widths and overwriting the cells of a parsed
 * sheet.
 */
package dravedor.os.xlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** XLG sheets: written through the API, read back from their bytes. */
public class XlgFactoryTest {

	/** The first sheet's JSON in the XLG's bytes. */
	static JSONObject firstSheet(Xlg xlg) {
		// Decodes the bytes as UTF-8 JSON, takes content as a string and parses that as an array;
		// entry 0 is the sheet created first.
		return JSON.parseArray(JSON.parseObject(new String(xlg.getBytes(), StandardCharsets.UTF_8)).getString("content")).getJSONObject(0);
	}

	@Test
	public void aSheetWrittenIsReadBack() {
		Xlg xlg = XlgFactory.createXlg();
		Sheet sheet = xlg.createSheet("订单", 3, 3);
		xlg.createSheet("备注");
		sheet.getCell("B3").setCellValue("合计");
		sheet.getCell(1, 1).setCellValue("=SUM(A2:A3)");
		sheet.createRow();
		sheet.setBorder("A1:C4", BorderType.ALL);
		sheet.setRowHeight(2, 40);
		sheet.setColumnWidth("B", 120);

		String bytes = new String(xlg.getBytes(), StandardCharsets.UTF_8);
		Xlg read = XlgFactory.parseXlg(bytes);
		assertEquals(2, read.getSheets().size());
		Sheet orders = read.getSheet("订单");
		assertEquals(orders.getSheetIndex(), read.getSheet(0).getSheetIndex());
		assertEquals("备注", read.getSheet(1).getSheetName());
		// The sheet was created with 3 rows and createRow added one, so the last row is 4.
		assertEquals(4, orders.getLastRowNum());
		// getCell(row, column) counts from 1: the address B3 is row 3, column 2.
		assertEquals("合计", orders.getCell(3, 2).getStringCellValue());
		assertEquals("合计", orders.getRow(3).getCell(2).getStringCellValue());
		// C2 was never written, so its string value is null.
		assertNull(orders.getCell("C2").getStringCellValue());

		JSONObject orderSheet = firstSheet(xlg);
		// The JSON data array counts from 0, so A1, written as getCell(1, 1), is data[0][0], and
		// the formula sits in its f field.
		assertEquals("=SUM(A2:A3)", orderSheet.getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("f"));
		JSONObject config = orderSheet.getJSONObject("config");
		assertEquals("border-all", config.getJSONArray("borderInfo").getJSONObject(0).getString("borderType"));
		// rowlen and columnlen are keyed from 0: row 2 is key "1", and column B is also key "1".
		assertEquals(40, config.getJSONObject("rowlen").getIntValue("1"));
		assertEquals(120, config.getJSONObject("columnlen").getIntValue("1"));
	}

	@Test
	public void aBorderIsSetOnceAndRemoved() {
		Xlg xlg = XlgFactory.createXlg();
		Sheet sheet = xlg.createSheet("订单", 3, 3);
		sheet.setBorder("A1:B2", BorderType.ALL);
		sheet.setBorder("A1:B2", BorderType.ALL);
		// Setting the same border twice still leaves a single range in the one borderInfo entry.
		assertEquals(1, firstSheet(xlg).getJSONObject("config").getJSONArray("borderInfo").getJSONObject(0).getJSONArray("range").size());
		sheet.removeBorder("A1:B2");
		assertEquals(0, firstSheet(xlg).getJSONObject("config").getJSONArray("borderInfo").size());
		// a border reaching below the removed rows stays
		sheet.setBorder("A1:B3", BorderType.ALL);
		sheet.removeBorder("A1:B1");
		assertEquals(1, firstSheet(xlg).getJSONObject("config").getJSONArray("borderInfo").size());
	}

	@Test
	public void cellsOfAParsedSheetTakeNewValues() {
		// The parsed sheet has text in A1 and a formula in B1.
		Xlg xlg = XlgFactory.parseXlg("{\"title\":\"采购单\",\"content\":[{\"name\":\"采购单\",\"index\":\"s1\",\"data\":[[{\"v\":\"供应商\","
				+ "\"m\":\"供应商\"},{\"f\":\"=SUM(A2:A3)\",\"v\":\"\",\"m\":\"\",\"ct\":{\"fa\":\"General\",\"t\":\"n\"}}]]}]}");
		Sheet sheet = xlg.getSheet(0);
		sheet.getCell("A1").setCellValue("客户");
		sheet.getCell("B1").setCellValue("5");
		assertEquals("客户", sheet.getCell("A1").getStringCellValue());
		JSONObject formula = firstSheet(xlg).getJSONArray("data").getJSONArray(0).getJSONObject(1);
		// Writing a value to the formula cell B1 stores it in v and drops f.
		assertEquals("5", formula.getString("v"));
		assertNull(formula.get("f"));
	}
}
