/*
 * Represents one 1-based row of a DefaultSheet, backed by the JSON array at the matching index of
 * the sheet's "data" array. The constructor builds one DefaultCell per element present at that
 * moment, keyed by column number in a sorted map, and getCell and getColumnCount read only that
 * map.
 */
package dravedor.os.xlg;

import com.alibaba.fastjson.JSONArray;

import java.util.SortedMap;
import java.util.TreeMap;

class DefaultRow implements Row {

    private DefaultSheet sheet;
    private int rowNumber;
    private SortedMap<Integer, DefaultCell> cells = new TreeMap<Integer, DefaultCell>();

    /**
     * 构造器
     *
     * @param sheet 表格对象
     * @param rowNumber 从1开始的行号
     */
    DefaultRow(DefaultSheet sheet, int rowNumber) {
        this.sheet = sheet;
        this.rowNumber = rowNumber;

        JSONArray rowData = getRowJSON();
        if (rowData != null) {
            // Columns 1..size map to array indices 0..size-1, and a row outside the data gets no
            // cells.
            for (int i = 1; i <= rowData.size(); i++) {
                cells.put(i, new DefaultCell(this, i));
            }
        }
    }

    /**
     * 获取当前行在Excel中的行号 下标从1开始
     */
    @Override
    public int getRowNum() {
        return this.rowNumber;
    }

    /**
     * 获取当前行包含的单元格的个数
     */
    @Override
    public int getColumnCount() {
        return cells.size();
    }

    /**
     * 获取当前行指定列中的单元格 下标从1开始
     */
    @Override
    public Cell getCell(int cellNum) {
        return cells.get(cellNum);
    }

    /**
     * 返回当前行所在的表格
     */
    @Override
    public Sheet getSheet() {
        return this.sheet;
    }

    /**
     * 获得当前行对应的行数据
     * 
     * @return 行数据，json的array类型数据
     */
    JSONArray getRowJSON() {
        JSONArray dataJson = this.sheet.getSheetJSON().getJSONArray("data");
        // Row 1 reads data[0]; zero, negative or too-large row numbers give null.
        if (rowNumber <= 0 || rowNumber > dataJson.size()) {
            return null;
        }
        
        return dataJson.getJSONArray(this.rowNumber - 1);
    }

}
