/*
 * Wraps one cell of a sheet held as JSON, reading and writing the JSON object at its column within
 * its DefaultRow's row array. Column and row numbers are 1-based, while JSON indices and the merge
 * coordinates under "mc" are 0-based, which is why lookups subtract or add one. Reads of a merged
 * cell are redirected through the sheet's rows to the merge's top-left cell, and writes first
 * create the cell object when it is missing.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

class DefaultCell implements Cell {

    private DefaultRow row;
    private int columnIndex;

    /**
     * 构造器
     *
     * @param row 封装了单元格数据的行对象
     * @param columnIndex 列号
     */
    DefaultCell(DefaultRow row, int columnIndex) {
        // Rejects zero and negative columns because getCellJSON maps column n to array index n -
        // 1.
        if (columnIndex <= 0) {
            throw new IllegalArgumentException("无效的列号，列号必须大于0");
        }

        this.row = row;
        this.columnIndex = columnIndex;
    }

    @Override
    public int getColumnNum() {
        return this.columnIndex;
    }

    @Override
    public int getRowNum() {
        return row.getRowNum();
    }

    @Override
    public String getStringCellValue() {
        if (isBlankCell()) {
            return null;
        }

        JSONObject cellJSON = getCellJSON();
        if (isMergeCell()) {
            JSONObject mc = cellJSON.getJSONObject("mc");
            // The "mc" r and c are 0-based; for example, a cell at row 3, column 2 holding {r:1,
            // c:0} is not the main cell, so its text comes from row 2, column 1.
            if (mc.getIntValue("r") == this.getRowNum() - 1 && mc.getIntValue("c") == this.getColumnNum() - 1) {
                return cellJSON.getString("m");
            } else {
                return getMainMergeCell().getStringCellValue();
            }
        } else {
            return cellJSON.getString("m");
        }

    }

    private boolean isBlankCell() {
        return this.getCellJSON() == null;
    }

    /**
     * 判断当前单元格是否为合并单元格
     *
     * @return true表示是合并单元格，否则为普通单元格
     */
    private boolean isMergeCell() {
        if (this.isBlankCell()) {
            return false;
        }

        JSONObject cellJSON = getCellJSON();
        if (cellJSON.containsKey("mc")) {
            return true;
        }

        return false;
    }

    /**
     * 获得合并单元的主单元
     *
     * @return 主单元
     */
    private Cell getMainMergeCell() {
        if (isMergeCell()) {
            JSONObject cellJSON = getCellJSON();
            JSONObject mc = cellJSON.getJSONObject("mc");
            if (mc.getIntValue("r") == this.getRowNum() - 1 && mc.getIntValue("c") == this.getColumnNum() - 1) {
                return this;
            } else {
                // 合并单元的第一单元格
                Row mainRow = row.getSheet().getRow(mc.getIntValue("r") + 1);
                Cell mainCell = mainRow.getCell(mc.getIntValue("c") + 1);
                return mainCell;
            }
        }

        return null;
    }

    @Override
    public Row getRow() {
        return this.row;
    }
    
    JSONObject getCellJSON() {
        JSONArray rowJSON = this.row.getRowJSON();
        // A column past the end of the row array counts as blank, and so does a null element at a
        // valid index.
        if (this.columnIndex > rowJSON.size()) {
            return null;
        }
        
        return rowJSON.getJSONObject(this.columnIndex - 1);
    }

    @Override
    public String toString() {
        return "DefaultCell [columnIndex=" + this.columnIndex + ", columnValue=" + this.getStringCellValue() + "]";
    }

    @Override
    public void setCellValue(String value) {
        // A missing cell object is created first so the writes below have a JSON object to fill.
        if (isBlankCell()) {
            this.initCell();
        }
        
        JSONObject cellJSON = this.getCellJSON();
        JSONObject ctJSON = cellJSON.getJSONObject("ct");
        if (ctJSON == null) {
            ctJSON = new JSONObject(true);
            cellJSON.put("ct", ctJSON);
        }
        // Every write resets the format to General/"n" and drops any earlier formula in "f", so a
        // plain value replaces a formula.
        ctJSON.put("fa", "General");
        ctJSON.put("t", "n");
        cellJSON.remove("f");
        if (StringUtils.isBlank(value)) {
            cellJSON.put("m", "");
            cellJSON.put("v", "");
        } else if (value.startsWith("=")) {
            cellJSON.put("f", value);
            cellJSON.put("m", "");
            cellJSON.put("v", "");
        } else {
            cellJSON.put("m", value);
            cellJSON.put("v", value);
        }
    }
    
    private void initCell() {
        JSONObject cellJSON = new JSONObject(true);
        JSONObject ctJSON = new JSONObject(true);
        ctJSON.put("fa", "General");
        ctJSON.put("t", "n");
        cellJSON.put("ct", ctJSON);
        cellJSON.put("m", "");
        cellJSON.put("v", "");
        
        // Puts the new object at index columnIndex - 1 of the row's array, replacing whatever was
        // there.
        this.row.getRowJSON().set(this.columnIndex - 1, cellJSON);
    }

}
