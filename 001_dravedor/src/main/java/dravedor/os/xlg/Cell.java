package dravedor.os.xlg;

/**
 * Spreadsheet cell view. Row and column numbers start at 1, not 0.
 */
public interface Cell {

    /**
     * 获得当前单元格所在的列序号
     *
     * @return 从1开始的列序号
     */
    int getColumnNum();

    /**
     * 获得当前单元格所在的行序号
     *
     * @return 从1开始的行序号
     */
    int getRowNum();

    /**
     * 获得单元格的字符串信息
     *
     * @return 字符串
     */
    String getStringCellValue();

    /**
     * 获得当前单元格所在的行
     *
     * @return 行对象
     */
    Row getRow();

    /**
     * 设置单元格的值
     *
     * @param value 要设置的值，当前只支持设置字符串
     */
    void setCellValue(String value);

}
