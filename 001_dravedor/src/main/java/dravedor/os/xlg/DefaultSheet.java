/*
 * Wraps one sheet's JSON object, fetched from the owning DefaultXlg by its index on every access,
 * and provides row and cell lookup, row appending, borders, row heights and column widths. The
 * constructor builds one DefaultRow per entry of the "data" array, keyed by 1-based row number in
 * a sorted map, and createRow keeps that map and the sheet's "row" count in step with the array.
 * Border, height and width calls turn 1-based Excel-style coordinates such as "B3" or "A:C" into
 * 0-based indices stored under the sheet's "config" object, which private getters create on first
 * use. setBorder first clears borders lying fully inside the target range, then adds the range to
 * an entry with the same type, style and color.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 单个工作簿接口的实现
 */
class DefaultSheet implements Sheet {

    /**
     * Source of the sheet JSON; no sheet data is cached here, so each getter reads the xlg's
     * current state through getSheetJSON.
     */
    private DefaultXlg xlg;

    private String index;
    /**
     * Keys are contiguous 1-based row numbers, because rows are only added in the constructor and
     * at the end by createRow; getLastRowNum relies on the map size equalling the highest key.
     */
    private SortedMap<Integer, DefaultRow> rows = new TreeMap<>();
	
	DefaultSheet(DefaultXlg xlg, String index) {
        this.xlg = xlg;
        this.index = index;
        // When the sheet has no "data" array the map stays empty, so getRow returns null for every
        // number and getLastColumnNum throws.
        JSONArray dataJson = getSheetJSON().getJSONArray("data");
        if(dataJson != null) {
            // Keys run from 1 to the array size, so a sheet with 3 data entries gets rows 1, 2 and
            // 3.
            for(int i = 1; i <= dataJson.size(); i++) {
                rows.put(i, new DefaultRow(this, i));
            }
        }
	}
	
	/**
	 * 获取工作簿名
	 */
	public String getSheetName() {
		return getSheetJSON().getString("name");
	}
	
	/**
	 * 获得工作簿索引名
	 */
	public String getSheetIndex() {
		return this.index;
	}
	
	/**
	 * 获取工作簿次序
	 */
	public int getSheetOrder() {
		return getSheetJSON().getIntValue("order");
	}
	
	/**
	 * 获取有数据的最后行数，从1开始
	 */
	public int getLastRowNum() {
        // Counts entries in the row map, which is the last row number as long as the keys stay
        // contiguous from 1.
        return rows.size();
	}

    /**
     * 获得最大列数，从1开始
     */
    public int getLastColumnNum() {
        // The column count comes from the first row only; the other rows are not checked.
        Row row = getRow(1);
        if(row == null) {
            throw new IllegalStateException(String.format("工作簿【%s】不存在数据行", getSheetName()));
        }
        return row.getColumnCount();
    }
	
	/**
	 * 获取指定位置的行，行从1开始（与Excel表格的行数一致）
	 */
	public Row getRow(int rowNum) {
        // Returns null for any number without a row, including 0, negatives and numbers past the
        // last row.
        return rows.get(rowNum);
	}
	
	/**
	 * 获取指定的单个单元格，行、列数都是1开头（与Excel表格的行、列数一致）
	 */
	public Cell getCell(int rowNum, int columnNum) {
        Row row = getRow(rowNum);
        if(row == null) {
            // A missing row yields null instead of an exception; the column number is handled by
            // the row's own getCell.
            return null;
        }
        return row.getCell(columnNum);
	}
	
	/**
	 * 获取指定的单个单元格，行、列都是1开头（与Excel表格的行、列数一致）
	 */
	public Cell getCell(String cellPosition) {
        // Both extractors check the coordinate format first, so inputs like "1A" or "A0" throw
        // IllegalArgumentException before any lookup; "C12" becomes row 12, column 3.
        int rowNum = extractRowNum(cellPosition);
        int columnNum = extractColumnNum(cellPosition);
        return getCell(rowNum, columnNum);
	}

    /**
     * 末尾新增指定行数
     *
     * @param rowCount 新增行数，必须大于0
     */
    public void createRows(int rowCount) {
        // Zero or a negative count is rejected rather than treated as a no-op.
        if(rowCount <= 0) {
            throw new IllegalArgumentException(String.format("新增行数必须大于0：%s", rowCount));
        }
        for(int i = 0; i < rowCount; i++) {
            createRow();
        }
    }

    /**
     * 末尾新增一行并返回，不允许插入到中间的行
     */
    public Row createRow() {
        JSONArray rowJSON = new JSONArray();
        // Throws IllegalStateException when the sheet has no row 1, so a new row can only be added
        // to a sheet that already has data.
        int columnCount = getLastColumnNum();
        // The new row is padded with nulls to the width of the first row.
        for(int i = 0; i < columnCount; i++) {
            rowJSON.add(null);
        }
        getDataJSON().add(rowJSON);
        // After the append the data size is the new row's 1-based number, so a sheet with 5 rows
        // gets row 6 and "row" becomes 6.
        getSheetJSON().put("row", getDataJSON().size());
        DefaultRow row = new DefaultRow(this, getDataJSON().size());
        rows.put(getDataJSON().size(), row);
        return row;
    }

    public void setBorder(String cellRange, BorderType borderType) {
        Objects.requireNonNull(borderType, "边框类型为空");
        Objects.requireNonNull(cellRange, "单元格范围为空");

        int startRowNum;
        int startColumnNum;
        int endRowNum;
        int endColumnNum;
        // Single cell such as "B3": start and end are the same cell.
        if(cellRange.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            startRowNum = extractRowNum(cellRange);
            startColumnNum = extractColumnNum(cellRange);
            endRowNum = startRowNum;
            endColumnNum = startColumnNum;
        }
        //单列范围，如A
        else if(cellRange.matches("^[a-zA-Z]+$")) {
            // A bare column such as "C" covers rows 1 through the current last row.
            startRowNum = 1;
            startColumnNum = extractColumnNum(cellRange + "1");
            endRowNum = getLastRowNum();
            endColumnNum = startColumnNum;
        }
        //多列范围，如A:C
        else if(cellRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            String[] cellPositions = cellRange.split(":");
            // Appending "1" lets bare column letters pass the extractors' cell-coordinate check;
            // the start row is always 1 here.
            startRowNum = extractRowNum(cellPositions[0] + "1");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endRowNum = getLastRowNum();
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        }
        else if(cellRange.matches("^[a-zA-Z]+[1-9][0-9]*:[a-zA-Z]+[1-9][0-9]*$")) {
            // Full rectangle such as "A1:C5", each corner parsed on its own.
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0]);
            startColumnNum = extractColumnNum(cellPositions[0]);
            endRowNum = extractRowNum(cellPositions[1]);
            endColumnNum = extractColumnNum(cellPositions[1]);
        }
        else {
            throw new IllegalArgumentException(String.format("无效的单元格范围：%s", cellRange));
        }

        setBorder(startRowNum, startColumnNum, endRowNum, endColumnNum, borderType);
    }

    /**
     * Arguments must be positive and ordered; values beyond the sheet are then clamped instead of
     * rejected.
     */
    public void setBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum, BorderType borderType) {
        if(startRowNum <= 0) {
            throw new IllegalArgumentException(String.format("开始行号必须大于0：%s", startRowNum));
        }
        if(endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于等于开始行号");
        }
        if(startColumnNum <= 0) {
            throw new IllegalArgumentException(String.format("开始列号必须大于0：%s", startColumnNum));
        }
        if(endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于等于开始列号");
        }
        // Clamping example on a 10-row sheet: rows 8..20 become 8..10, and rows 15..20 become
        // 10..10, so a range past the end falls back to the last row.
        if(startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
        }
        if(endRowNum > getLastRowNum()) {
            endRowNum = getLastRowNum();
        }
        if(startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
        }
        if(endColumnNum > getLastColumnNum()) {
            endColumnNum = getLastColumnNum();
        }

        // Borders lying entirely inside the target are dropped before the new one is added; ranges
        // that only partly overlap it stay.
        removeBorder(startRowNum, startColumnNum, endRowNum, endColumnNum);

        JSONArray borderInfoJSONArray = getBorderInfoJSON();

        // Every border written by this method uses these fixed style and color values, which are
        // also part of the match below.
        final String borderStyle = "1";
        final String color = "#000";
        // Looks for an existing "range" entry with the same border type, style and color so that
        // the new range is grouped under it rather than creating a second entry.
        Optional<JSONObject> borderInfoOptional = borderInfoJSONArray.stream()
            .map(borderInfo -> (JSONObject) borderInfo)
            .filter(borderInfo -> {
                if("range".equals(borderInfo.getString("rangeType"))) {
                    if(!borderType.getValue().equals(borderInfo.getString("borderType"))) {
                        return false;
                    }
                    if(!borderStyle.equals(borderInfo.getString("style"))) {
                        return false;
                    }
                    if(!color.equals(borderInfo.getString("color"))) {
                        return false;
                    }
                    return true;
                }
                else {
                    return false;
                }
            })
            .findFirst();

        if(!borderInfoOptional.isPresent()) {
            JSONObject borderInfoJSON = new JSONObject();
            borderInfoJSON.put("rangeType", "range");
            borderInfoJSON.put("borderType", borderType.getValue());
            borderInfoJSON.put("style", borderStyle);
            borderInfoJSON.put("color", color);

            // The ordered JSONObject keeps "row" before "column" when serialized.
            JSONObject range = new JSONObject(true);

            JSONArray rowArray = new JSONArray();
            // Stored indices are 0-based and inclusive: rows 2..4 become [1, 3].
            rowArray.add(startRowNum - 1);
            rowArray.add(endRowNum - 1);
            range.put("row", rowArray);

            JSONArray columnArray = new JSONArray();
            columnArray.add(startColumnNum - 1);
            columnArray.add(endColumnNum - 1);
            range.put("column", columnArray);

            JSONArray rangeArray = new JSONArray();
            rangeArray.add(range);
            borderInfoJSON.put("range", rangeArray);

            borderInfoJSONArray.add(borderInfoJSON);
        }
        else {
            // The matched entry's "range" array receives the new range, built with the same
            // 0-based layout as above.
            JSONObject borderInfoJSON = borderInfoOptional.get();
            JSONObject range = new JSONObject(true);
            range.put("row", new JSONArray(Arrays.asList(startRowNum - 1, endRowNum - 1)));
            range.put("column", new JSONArray(Arrays.asList(startColumnNum - 1, endColumnNum - 1)));
            borderInfoJSON.getJSONArray("range").add(range);
        }
    }

    /**
     * Parses the same four range forms as setBorder(String, BorderType) and passes the numbers on.
     */
    public void removeBorder(String cellRange) {
        Objects.requireNonNull(cellRange, "单元格范围为空");

        int startRowNum;
        int startColumnNum;
        int endRowNum;
        int endColumnNum;
        if(cellRange.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            startRowNum = extractRowNum(cellRange);
            startColumnNum = extractColumnNum(cellRange);
            endRowNum = startRowNum;
            endColumnNum = startColumnNum;
        }
        //单列范围，如A
        else if(cellRange.matches("^[a-zA-Z]+$")) {
            startRowNum = 1;
            startColumnNum = extractColumnNum(cellRange + "1");
            endRowNum = getLastRowNum();
            endColumnNum = startColumnNum;
        }
        //多列范围，如A:C
        else if(cellRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0] + "1");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endRowNum = getLastRowNum();
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        }
        else if(cellRange.matches("^[a-zA-Z]+[1-9][0-9]*:[a-zA-Z]+[1-9][0-9]*$")) {
            String[] cellPositions = cellRange.split(":");
            startRowNum = extractRowNum(cellPositions[0]);
            startColumnNum = extractColumnNum(cellPositions[0]);
            endRowNum = extractRowNum(cellPositions[1]);
            endColumnNum = extractColumnNum(cellPositions[1]);
        }
        else {
            throw new IllegalArgumentException(String.format("无效的单元格范围：%s", cellRange));
        }

        removeBorder(startRowNum, startColumnNum, endRowNum, endColumnNum);
    }

    /**
     * Same checks and clamping as setBorder, then a scan of every border entry in the sheet
     * config.
     */
    public void removeBorder(int startRowNum, int startColumnNum, int endRowNum, int endColumnNum) {
        if(startRowNum <= 0) {
            throw new IllegalArgumentException(String.format("开始行号必须大于0：%s", startRowNum));
        }
        if(endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于等于开始行号");
        }
        if(startColumnNum <= 0) {
            throw new IllegalArgumentException(String.format("开始列号必须大于0：%s", startColumnNum));
        }
        if(endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于等于开始列号");
        }
        // Clamped exactly as in setBorder, so a target past the end shrinks to the last row or
        // column.
        if(startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
        }
        if(endRowNum > getLastRowNum()) {
            endRowNum = getLastRowNum();
        }
        if(startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
        }
        if(endColumnNum > getLastColumnNum()) {
            endColumnNum = getLastColumnNum();
        }

        JSONArray borderInfoJSONArray = getBorderInfoJSON();
        // Removal goes through the iterators so entries can be deleted while the arrays are being
        // walked.
        ListIterator<Object> iterator = borderInfoJSONArray.listIterator();
        while(iterator.hasNext()) {
            JSONObject borderInfoJSON = (JSONObject) iterator.next();
            if("range".equals(borderInfoJSON.getString("rangeType"))) {
                JSONArray rangeArray = borderInfoJSON.getJSONArray("range");
                ListIterator<Object> rangeIterator = rangeArray.listIterator();
                while(rangeIterator.hasNext()) {
                    JSONObject rangeJSON = (JSONObject) rangeIterator.next();
                    JSONArray rows = rangeJSON.getJSONArray("row");
                    JSONArray columns = rangeJSON.getJSONArray("column");
                    // A stored range is removed only when it lies fully inside the target; for
                    // rows 1..5 (0..4 stored), [1, 3] is removed but [3, 6] stays.
                    if(rows.getIntValue(0) >= startRowNum - 1 && rows.getIntValue(1) <= endRowNum - 1 && columns.getIntValue(0) >= startColumnNum - 1 && columns.getIntValue(1) <= endColumnNum - 1) {
                        rangeIterator.remove();
                    }
                }
                // An entry whose ranges were all removed is dropped as well.
                if(rangeArray.isEmpty()) {
                    iterator.remove();
                }
            }
            else if("cell".equals(borderInfoJSON.getString("rangeType"))){
                // A "cell" entry is removed only when the target is exactly that one cell,
                // compared by its row_index and col_index.
                JSONObject value = borderInfoJSON.getJSONObject("value");
                if(value.getIntValue("row_index") == startRowNum - 1
                    && value.getIntValue("row_index") == endRowNum - 1
                    && value.getIntValue("col_index") == startColumnNum - 1
                    && value.getIntValue("col_index") == endColumnNum - 1
                ) {
                    iterator.remove();
                }
            }
        }
    }

    public void setRowHeight(int rowNum, int height) {
        // One row is handled as a range that starts and ends at the same row.
        setRowHeight(rowNum, rowNum, height);
    }

    public void setRowHeight(int startRowNum, int endRowNum, int height) {
        if(startRowNum <= 0) {
            throw new IllegalArgumentException("行号必须大于0");
        }
        if(endRowNum < startRowNum) {
            throw new IllegalArgumentException("结束行号必须大于开始行号");
        }
        // A start past the last row moves both ends to the last row; on a 10-row sheet, rows
        // 12..15 write the height for row 10 only.
        if(startRowNum > getLastRowNum()) {
            startRowNum = getLastRowNum();
            endRowNum = getLastRowNum();
        }
        // The height check comes after the row checks and clamping, so an invalid row range is
        // reported first.
        if(height <= 0) {
            throw new IllegalArgumentException("行高必须大于0");
        }

        JSONObject rowlenJSON = getRowlenJSON();
        for(int i = startRowNum; i <= endRowNum; i++) {
            // Keys are 0-based row indices as strings: row 3 is stored under "2".
            rowlenJSON.put(String.valueOf(i - 1), height);
        }
    }

    public void setColumnWidth(int columnNum, int width) {
        setColumnWidth(columnNum, columnNum, width);
    }

    /**
     * Same checks as setRowHeight, applied to columns and the "columnlen" map.
     */
    public void setColumnWidth(int startColumnNum, int endColumnNum, int width) {
        if(startColumnNum <= 0) {
            throw new IllegalArgumentException("列号必须大于0");
        }
        if(endColumnNum < startColumnNum) {
            throw new IllegalArgumentException("结束列号必须大于开始列号");
        }
        // A start past the last column moves both ends to the last column, which requires the
        // sheet to have a first row.
        if(startColumnNum > getLastColumnNum()) {
            startColumnNum = getLastColumnNum();
            endColumnNum = startColumnNum;
        }
        if(width <= 0) {
            throw new IllegalArgumentException("列宽必须大于0");
        }

        JSONObject columnlenJSON = getColumnlenJSON();
        for(int i = startColumnNum; i <= endColumnNum; i++) {
            columnlenJSON.put(String.valueOf(i - 1), width);
        }
    }

    /**
     * Only letter forms are accepted here: "C" gives column 3, "A:C" gives columns 1 to 3.
     */
    public void setColumnWidth(String columnRange, int width) {
        Objects.requireNonNull(columnRange, "列范围不允许为空");

        int startColumnNum;
        int endColumnNum;
        if(columnRange.matches("^[a-zA-Z]+$")) {
            startColumnNum = extractColumnNum(columnRange + "1");
            endColumnNum = startColumnNum;
        }
        else if(columnRange.matches("^[a-zA-Z]+:[a-zA-Z]+$")) {
            String[] cellPositions = columnRange.split(":");
            startColumnNum = extractColumnNum(cellPositions[0] + "1");
            endColumnNum = extractColumnNum(cellPositions[1] + "1");
        }
        else {
            throw new IllegalArgumentException(String.format("无效的列范围：%s", columnRange));
        }

        setColumnWidth(startColumnNum, endColumnNum, width);
    }

    /**
     * The list index of a letter, plus one, is its column digit, and the list size (26) is the
     * base.
     */
    private static final List<String> charSet = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * 根据单元格坐标获取列号，列号按照Excel的规则，从A开始：
     * A -> 1
     * B -> 2
     * C -> 3
     * ......
     * Z -> 26
     * AA -> 27
     * AB -> 28
     * ......
     * AZ -> 52
     * BA -> 53
     *
     * @param cellPosition 单元格坐标，如A1
     * @return 列号
     */
    private int extractColumnNum(String cellPosition) {
        Objects.requireNonNull(cellPosition, "单元格坐标为空");
        if(!cellPosition.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标：%s", cellPosition));
        }
        int columnNum = 0;

        // The validated format puts the letters first, so the first letter run is the whole column
        // part.
        Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(cellPosition);
        if(!matcher.find()) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标，获取行号错误：%s", cellPosition));
        }
        String columnNumSequence = matcher.group();
        // Base-26 fold: "AB" gives 0*26+1 = 1, then 1*26+2 = 28; very long letter runs overflow
        // int without any check.
        for(int i = 0; i < columnNumSequence.length(); i++) {
            // Upper-casing lets lowercase coordinates such as "ab3" resolve like "AB3".
            int index = charSet.indexOf(String.valueOf(columnNumSequence.charAt(i)).toUpperCase()) + 1;
            // 按26进制逐位累加
            columnNum = columnNum * charSet.size() + index;
        }

        return columnNum;
    }

    /**
     * 根据单元格坐标获取行号
     *
     * @param cellPosition 单元格坐标，如A1
     * @return 行号
     */
    private int extractRowNum(String cellPosition) {
        Objects.requireNonNull(cellPosition, "单元格坐标为空");
        if(!cellPosition.matches("^[a-zA-Z]+[1-9][0-9]*$")) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标：%s", cellPosition));
        }

        // The first run starting with 1-9 is the row part, since letters come first; a row number
        // too large for int makes parseInt throw NumberFormatException.
        Matcher matcher = Pattern.compile("[1-9][0-9]*").matcher(cellPosition);
        if(!matcher.find()) {
            throw new IllegalArgumentException(String.format("无效的单元格坐标，获取列号错误：%s", cellPosition));
        }
        return Integer.parseInt(matcher.group());
    }

    JSONObject getSheetJSON() {
        // Read through the xlg on every call, so all getters below see its current sheet object.
        return xlg.getSheetData(index);
    }

    JSONArray getDataJSON() {
        // Returns null when the sheet has no "data" array.
        return getSheetJSON().getJSONArray("data");
    }

    /**
     * 获取配置项JSON，自动创建
     *
     * @return 配置项JSON
     */
    private JSONObject getConfigJSON() {
        // A missing "config" is created and stored in the sheet, so even read paths through these
        // getters leave an empty config behind.
        JSONObject configJSON = getSheetJSON().getJSONObject("config");
        if(configJSON == null) {
            configJSON = new JSONObject();
            getSheetJSON().put("config", configJSON);
        }

        return configJSON;
    }

    /**
     * 获取边框信息JSON，自动创建
     *
     * @return 边框信息JSON
     */
    private JSONArray getBorderInfoJSON() {
        JSONObject configJSON = getConfigJSON();
        // Created on first use, so border calls never need to check for null.
        JSONArray borderInfoJSON = configJSON.getJSONArray("borderInfo");
        if(borderInfoJSON == null) {
            borderInfoJSON = new JSONArray();
            configJSON.put("borderInfo", borderInfoJSON);
        }

        return borderInfoJSON;
    }

    /**
     * 获取行高信息JSON
     *
     * @return 行高信息JSON
     */
    private JSONObject getRowlenJSON() {
        JSONObject configJSON = getConfigJSON();
        // Row heights map 0-based row index strings to heights, created on first use.
        JSONObject rowlenJSON = configJSON.getJSONObject("rowlen");
        if(rowlenJSON == null) {
            rowlenJSON = new JSONObject();
            configJSON.put("rowlen", rowlenJSON);
        }

        return rowlenJSON;
    }

    /**
     * 获取列宽信息JSON
     *
     * @return 列宽信息JSON
     */
    private JSONObject getColumnlenJSON() {
        JSONObject configJSON = getConfigJSON();
        // Column widths map 0-based column index strings to widths, created on first use.
        JSONObject columnlenJSON = configJSON.getJSONObject("columnlen");
        if(columnlenJSON == null) {
            columnlenJSON = new JSONObject();
            configJSON.put("columnlen", columnlenJSON);
        }

        return columnlenJSON;
    }

}
