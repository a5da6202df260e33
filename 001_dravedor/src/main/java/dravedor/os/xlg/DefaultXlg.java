/*
 * Holds a spreadsheet workbook as a title plus a JSON array of sheet objects, alongside a list of
 * DefaultSheet handles that find their own JSON later through getSheetData by its "index" string.
 * A workbook starts empty from the no-argument or title constructor, or is rebuilt from a JSON
 * object whose "content" field is itself a JSON string of the sheet array. createSheet appends to
 * both the array and the handle list, so the handles stay in the same order as the sheet data.
 * getBytes writes the same title/content shape back out as UTF-8, with content again nested as a
 * string.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

class DefaultXlg implements Xlg {
    /**
     * createSheet(String) uses these defaults, giving each new sheet 100 rows by 26 columns.
     */
    private static final int DEFAULT_ROW_COUNT = 100;
    private static final int DEFAULT_COLUMN_COUNT = 26;

    private String title;

    /**
     * Sheet JSON objects in workbook order; each element's "index" is the key DefaultSheet handles
     * use to reach their data.
     */
    private JSONArray data;

    /**
     * One handle per element of data, in the same order.
     */
    private List<Sheet> sheets = new ArrayList<>();

    DefaultXlg() {
        this.title = "新建文件";
        this.data = new JSONArray();
    }

    DefaultXlg(String title) {
        Objects.requireNonNull(title, "文件标题不允许为空");

        this.title = title;
        this.data = new JSONArray();
    }

    DefaultXlg(JSONObject xlgData) {
        Objects.requireNonNull(xlgData, "Xlg数据不允许");

        this.title = xlgData.getString("title");
        // "content" holds the sheet array as text, so it is parsed a second time here.
        this.data = JSONObject.parseArray(xlgData.getString("content"));

        for (int i = 0; i < data.size(); i++) {
            JSONObject sheetData = data.getJSONObject(i);
            // A handle is built for every element, including one with no index.
            String index = sheetData.getString("index");
            DefaultSheet sheet = new DefaultSheet(this, index);
            this.sheets.add(sheet);
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Sheet getSheet(int order) {
        // An out-of-range position returns null rather than throwing; the position is the list
        // index, not the sheet's "order" field.
        return order < 0 || order >= this.sheets.size() ? null : this.sheets.get(order);
    }

    @Override
    public Sheet getSheet(String name) {
        // Matching here is case-sensitive, while createSheet rejects names that clash ignoring
        // case.
        if (StringUtils.isBlank(name)) {
            return null;
        }

        for (Sheet sheet : this.sheets) {
            if (sheet.getSheetName().equals(name)) {
                return sheet;
            }
        }

        return null;
    }

    @Override
    public List<Sheet> getSheets() {
        // Read-only view, so new sheets enter only through createSheet, which keeps data and
        // sheets aligned.
        return Collections.unmodifiableList(this.sheets);
    }

    JSONObject getSheetData(String sheetIndex) {
        for (int i = 0; i < this.data.size(); i++) {
            JSONObject sheetData = data.getJSONObject(i);
            String index = sheetData.getString("index");
            // Blank indexes never match, and the first match wins.
            if (StringUtils.isNotBlank(index) && index.equals(sheetIndex)) {
                return sheetData;
            }
        }
        return null;
    }

    @Override
    public Sheet createSheet() {
        // Numbering starts past the sheet count: with two sheets it tries Sheet3, then Sheet4, and
        // so on until no existing name matches ignoring case.
        int maxSeq = this.sheets.size();
        String sheetName = null;
        do {
            sheetName = "Sheet" + (++maxSeq);
        } while (this.sheets.stream().map(Sheet::getSheetName).anyMatch(sheetName::equalsIgnoreCase));
        return this.createSheet(sheetName);
    }

    @Override
    public Sheet createSheet(String sheetName) {
        return this.createSheet(sheetName, DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT);
    }

    @Override
    public Sheet createSheet(String sheetName, int rowCount, int columnCount) {
        // Names compare ignoring case, so "sheet1" clashes with an existing "Sheet1".
        if (this.sheets.stream().filter(sheet -> sheet.getSheetName().equalsIgnoreCase(sheetName)).count() > 0) {
            throw new IllegalArgumentException(String.format("工作簿【%s】已存在，名称重复", sheetName));
        }
        if (StringUtils.isBlank(sheetName)) {
            throw new IllegalArgumentException("工作簿名称不允许为空");
        }
        if (rowCount <= 0) {
            throw new IllegalArgumentException("工作簿初始行数必须大于0");
        }
        if (columnCount <= 0) {
            throw new IllegalArgumentException("工作簿初始列数必须大于0");
        }

        //初始化工作表
        JSONObject sheetJSON = new JSONObject(true);
        sheetJSON.put("name", sheetName);
        // This random index is the key getSheetData later uses to locate this sheet's JSON.
        sheetJSON.put("index", "Sheet_" + UUID.randomUUID().toString());
        // Order is the position the sheet takes once appended to the end of the list.
        sheetJSON.put("order", this.sheets.size());
        sheetJSON.put("isPivotTable", false);
        sheetJSON.put("pivotTable", null);
        sheetJSON.put("config", new JSONObject());
        sheetJSON.put("celldata", new JSONArray());
        sheetJSON.put("color", "");
        sheetJSON.put("load", "1");
        sheetJSON.put("status", 1);

        sheetJSON.put("row", rowCount);
        sheetJSON.put("column", columnCount);
        sheetJSON.put("data", new JSONArray());
        // Fills data with rowCount rows of columnCount nulls; the 100 by 26 default gives 2600
        // empty cells.
        for (int i = 0; i < sheetJSON.getIntValue("row"); i++) {
            JSONArray rowJSON = new JSONArray();
            for (int j = 0; j < sheetJSON.getIntValue("column"); j++) {
                rowJSON.add(null);
            }
            sheetJSON.getJSONArray("data").add(rowJSON);
        }

        sheetJSON.put("luckysheet_select_save", new JSONArray());
        JSONObject selectRegionJSON = new JSONObject(true);
        // The initial selection is the single cell at row 0, column 0.
        selectRegionJSON.put("row", new JSONArray(Arrays.asList(0, 0)));
        selectRegionJSON.put("column", new JSONArray(Arrays.asList(0, 0)));
        sheetJSON.getJSONArray("luckysheet_select_save").add(selectRegionJSON);

        //加入到文件中
        this.data.add(sheetJSON);

        //加入到sheets集合中
        DefaultSheet sheet = new DefaultSheet(this, sheetJSON.getString("index"));
        // The handle joins sheets only after its JSON is in data, so both lists stay aligned.
        this.sheets.add(sheet);

        return sheet;
    }

    @Override
    public byte[] getBytes() {
        JSONObject xlgJSON = new JSONObject(true);
        xlgJSON.put("title", this.title);
        // Content is stored as a JSON string inside the outer object, the shape the JSON
        // constructor expects.
        xlgJSON.put("content", this.data.toJSONString());
        return xlgJSON.toJSONString().getBytes(StandardCharsets.UTF_8);
    }
}
